/*
 * Delivers CIM indications to listener destinations over worker threads and handles subscriptions
 * whose deliveries keep failing. deliverEvent files each indication in a per-destination queue
 * held in currentIndicationsMap and starts one DeliverIndicationTask per new queue. That task
 * drains the queue, retries failures after the configured wait, and once attempts are exhausted
 * calls deliveryFailure. deliveryFailure either records a first failure in mFailedSubscriptionHash
 * or, on a repeat, deletes or disables the subscription. FailedSubscriptionMonitorTask ages those
 * records out. start must run after initialize, since it reads retry settings through mWBEMClient.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.ws.wbem.jserver.IndicationHandlerObjectManagerAdapter;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.server.services.indication.IndicationDeliveryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.provider.ProviderHandle;

public abstract class IndicationHandler extends WSBaseProvider implements IndicationHandlerObjectManagerAdapter {

	private final int SUBSCRIPTION_REMOVAL_ACTION_REMOVE = 2;
	private final int SUBSCRIPTION_REMOVAL_ACTION_DISABLE = 3;
	private final int SUBSCRIPTION_STATE_DISABLE = 4;
	protected final int DEFAULT_RETRIES = 3;
	protected final int DEFAULT_RETRY_WAIT = 30; // measured in seconds
	protected final int DEFAULT_SUBSCRIPTION_REMOVAL_ACTION = SUBSCRIPTION_REMOVAL_ACTION_REMOVE;
	protected final long DEFAULT_SUBSCRIPTION_REMOVAL_TIME_INTERVAL = 2592000000L; // 30 days, measured in milliseconds
	protected int mRetries = DEFAULT_RETRIES;
	protected int mRetryWait = DEFAULT_RETRY_WAIT;
	protected int mSubscriptionRemovalAction = DEFAULT_SUBSCRIPTION_REMOVAL_ACTION;
	protected int mClientTimeout = 3000;
	public static final String CPN_DESTINATION = "Destination";
	public static final String CPN_DELIVERYRETRYATTEMPTS = "DeliveryRetryAttempts";
	public static final String CPN_DELIVERYRETRYINTERVAL = "DeliveryRetryInterval";
	public static final String CPN_SUBSCRIPTIONREMOVALACTION = "SubscriptionRemovalAction";
	public static final String CPN_SUBSCRIPTIONREMOVALTIMEINTERVAL = "SubscriptionRemovalTimeInterval";
	public static final String CPN_SUBSCRIPTIONSTATE = "SubscriptionState";
	protected final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	protected boolean mStarted = false;
	protected WBEMClient mWBEMClient;
	protected CIMInstance mInstIndicationHandler;
	/**
	 * Destination string to its pending queue. A key is present only while a DeliverIndicationTask
	 * is draining that queue, and both sides change it under this map's monitor.
	 */
	protected final ConcurrentHashMap<String, LinkedBlockingQueue<IndicationDeliveryInfo>> currentIndicationsMap = new ConcurrentHashMap<String, LinkedBlockingQueue<IndicationDeliveryInfo>>();
	/**
	 * Subscriptions with one recorded exhausted-retry failure, keyed by object path. A successful
	 * delivery or the monitor task's expiry clears an entry; a second failure while the entry is
	 * present triggers the removal action.
	 */
	protected final ConcurrentHashMap<CIMObjectPath, FailedSubscriptionInfo> mFailedSubscriptionHash;
	protected long mSubscriptionRemovalTimeInterval = DEFAULT_SUBSCRIPTION_REMOVAL_TIME_INTERVAL;
	private static final int DELIVERY_THREADS = 40;

	/**
	 * With a SynchronousQueue nothing is buffered: execute hands work straight to a thread or
	 * creates one, up to 40, and otherwise throws RejectedExecutionException. The monitor task
	 * holds one thread while it runs, which leaves 39 for destinations delivering at the same
	 * time.
	 */
	private final ThreadPoolExecutor deliveryExecutor =
	  new ThreadPoolExecutor(1, DELIVERY_THREADS, 60,
			       TimeUnit.SECONDS,
			       new SynchronousQueue<Runnable>());

	private final FailedSubscriptionMonitorTask mFailedSubscriptionMonitorTask;
	private final String CN_INDICATIONSERVICE = "CIM_IndicationService";

	public IndicationHandler() {
		super();

		mFailedSubscriptionHash = new ConcurrentHashMap<CIMObjectPath, FailedSubscriptionInfo>();

		// start the failed subscription monitoring task
		mFailedSubscriptionMonitorTask = new FailedSubscriptionMonitorTask();
		// Runs on the delivery pool and keeps one of its threads until shutdown calls done.
		deliveryExecutor.execute(mFailedSubscriptionMonitorTask);
	}//end IndicationHandler constructor.

	/**
	 * Add this Indication to the list of Indications that needs to be processed
	 */
	public void deliverEvent(CIMInstance indication, CIMInstance listener, CIMInstance subscription) {

		// When stopped, indications are logged and dropped rather than queued.
		if (mStarted) {

			if (indication != null) {

				// Get the destination
				String destination = (String) listener.getPropertyValue(CPN_DESTINATION);
				if (destination == null) {
					mLogger.log(Level.SEVERE, "Cannot deliver event because \"" + CPN_DESTINATION + "\" value of the listener instance is null:\n{0}", listener);
					return;
				}
				
				// A random UUID gives each delivery its own identifier, even for repeated
				// indications.
				IndicationDeliveryInfo deliveryInfo =
				  new IndicationDeliveryInfo(UUID.randomUUID().toString(), 
							     indication, listener, subscription);

				LinkedBlockingQueue<IndicationDeliveryInfo> queue = null;
				// Lookup, append and the start of a new queue run under the same lock the delivery
				// task holds when it drops an empty queue from the map.
				synchronized (currentIndicationsMap) {
				    queue = currentIndicationsMap.get(destination);
				    // An existing queue means a task is still draining it; the task polls under
				    // this same lock, so the item added here is always picked up before the task
				    // can remove the entry.
				    if (null != queue) {
					queue.add(deliveryInfo);
				    } 
				    if (null == queue) {
				        queue = 
				          new LinkedBlockingQueue<IndicationDeliveryInfo>();
				        queue.add(deliveryInfo);
				        currentIndicationsMap.put(destination,
							          queue);
				        DeliverIndicationTask deliveryTask =
				          new DeliverIndicationTask(destination,
								    queue);
				        try {
					    deliveryExecutor.execute(deliveryTask);
				        } catch (RejectedExecutionException e) {
					    // No task drains the queue, so the next event must find no entry.
					    currentIndicationsMap.remove(destination);
					    // The exception propagates to the caller after the entry is removed, so
					    // the event is not delivered.
					    throw e;
				        }
				    }
				}
			}
			else {
				mLogger.severe("deliverIndication was called but the specified indication was null");
			}
		}
		else {
			mLogger.severe("Tried to deliver HTTP Indication but service is stopped");
		}
	}

	public void initialize(final ProviderHandle providerHandle) {

		super.initialize(providerHandle);
		mWBEMClient = providerHandle;
	}

	public void start(CIMInstance indicationHandlerInstance) {

		mInstIndicationHandler = indicationHandlerInstance;
		mStarted = true;
		// Requires mWBEMClient, so initialize must have run first.
		refreshIndicationServiceValues();
	}

	public void shutdown() {

		mFailedSubscriptionMonitorTask.done();
		// Stops new tasks being accepted; delivery tasks already running keep draining their
		// queues.
		deliveryExecutor.shutdown();
	}

	public void stop() {

		// Only blocks new events; queued indications are still delivered.
		mStarted = false;
	}

	/**
	 * Handles failed delivery of an indication
	 * 
	 * @param info
	 *            IndicationDeliveryInfo
	 */
	protected void deliveryFailure(IndicationDeliveryInfo info, long failureTime) {

		try {

			// Any other action value leaves the failed subscription as it is.
			if (mSubscriptionRemovalAction == SUBSCRIPTION_REMOVAL_ACTION_REMOVE
					|| mSubscriptionRemovalAction == SUBSCRIPTION_REMOVAL_ACTION_DISABLE) {

				// get the subscription object path
				CIMObjectPath opSubscription = info.getSubscription().getObjectPath();

				// Have we stored this subscription as a failed subscription
				// before?
				if (mFailedSubscriptionHash.containsKey(opSubscription)) {

					// Yes, this subscription has not successfully delivered
					// since first
					// failure. Now we need to take action.
					mFailedSubscriptionHash.remove(opSubscription);

					// Reached on the second exhausted-retry failure within the removal interval:
					// with the default 30 days, a failure on day 0 is recorded and a further one
					// before day 30 deletes the subscription.
					if (mSubscriptionRemovalAction == SUBSCRIPTION_REMOVAL_ACTION_REMOVE) {

						// Remove the subscription
						try {
							mWBEMClient.deleteInstance(opSubscription);
						}
						catch (WBEMException e) {
							mLogger.log(Level.SEVERE, "Tried to delete IndicationSubscription:\n{0}  because "
							  	+ "of a failed delivery but caught WBEMException:\n\t{1}",
									new String[] { opSubscription.toString(), e.getMessage() });
						}
					}
					else { // action is to disable

						CIMInstance cisubscription = info.getSubscription();

						List<CIMProperty> newProps = new ArrayList<CIMProperty>();

						// copy all properties from
						// original subscription
						// instance except
						// SubscriptionState
						for (CIMProperty property : cisubscription.getProperties()) {

							if (!property.getName().equalsIgnoreCase(CPN_SUBSCRIPTIONSTATE)) {

								newProps.add(property);
							}
						}

						// SubscriptionState 4 marks the subscription disabled; it replaces any
						// existing value, which the loop above leaves out.
						newProps.add(new CIMProperty(CPN_SUBSCRIPTIONSTATE, CIMDataType.UINT16_T,
										 new UnsignedInteger16(SUBSCRIPTION_STATE_DISABLE), false));

						cisubscription = new CIMInstance(cisubscription.getObjectPath(), 
										 newProps.toArray(new CIMProperty[newProps.size()]));
						try {
							// The property list restricts the modification to SubscriptionState
							// alone.
							mWBEMClient.modifyInstance(cisubscription, new String[] { CPN_SUBSCRIPTIONSTATE });
						}
						catch (WBEMException e) {
							mLogger.log(Level.SEVERE, "Tried to set "
									+ CPN_SUBSCRIPTIONSTATE + " to disabled for IndicationSubscription:\n{0}\n"
									+ "but ModifyInstance method failed with exception:\n{1}",
									new String[] { opSubscription.toString(), e.getMessage() });
						}
					}
				}
				else { // This subscription has not yet failed - put in the
					   // hash
					   // mFailedSubscriptionHash and keep an eye on it
					mFailedSubscriptionHash.put(opSubscription, new FailedSubscriptionInfo(opSubscription, failureTime));
				}
			}
		}
		catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Caught exception trying to handle failed indication delivery", t);
		}
	}

	public void refreshIndicationServiceValues() {

		try {
			// Reads the service instance from the interop namespace; only the first enumerated
			// instance is used.
			CIMObjectPath op = new CIMObjectPath(null, null, null, "interop", CN_INDICATIONSERVICE, null);
			
			CloseableIterator<CIMInstance> ciIterIS = mWBEMClient.enumerateInstances(op, null);
			if (ciIterIS.hasNext()) {
				refreshIndicationServiceValues(ciIterIS.next());
			}
			ciIterIS.close();
		}
		catch (WBEMException e) {
			mLogger.log(Level.INFO,
					"Caught exception trying to retrieve indication service to get ReliableIndications values", e);
			// Only the retry settings fall back to defaults; the removal action and interval keep
			// their current values.
			mRetries = DEFAULT_RETRIES;
			mRetryWait = DEFAULT_RETRY_WAIT;
		}
	}

	public void refreshIndicationServiceValues(CIMInstance ciIndicationService) {

		// A null instance or an absent property keeps the current value, so repeated refreshes do
		// not reset fields.
		if (null != ciIndicationService) {

			UnsignedInteger16 uiRetries = (UnsignedInteger16) ciIndicationService
			  .getPropertyValue(CPN_DELIVERYRETRYATTEMPTS);
			if (null != uiRetries) {
			    mRetries = uiRetries.intValue();
			}

			UnsignedInteger32 uiRetryWait = (UnsignedInteger32) ciIndicationService
				.getPropertyValue(CPN_DELIVERYRETRYINTERVAL);
			if (null != uiRetryWait) {
			    mRetryWait = uiRetryWait.intValue();
			}

			UnsignedInteger16 uiSubscriptionRemovalAction = (UnsignedInteger16) ciIndicationService
				.getPropertyValue(CPN_SUBSCRIPTIONREMOVALACTION);
			if (null != uiSubscriptionRemovalAction) {
			    mSubscriptionRemovalAction = uiSubscriptionRemovalAction.intValue();
			}
			
			UnsignedInteger32 uiSubscriptionRemovalTimeInterval = (UnsignedInteger32) ciIndicationService
				.getPropertyValue(CPN_SUBSCRIPTIONREMOVALTIMEINTERVAL);
			if (null != uiSubscriptionRemovalTimeInterval) {
			    // Given in seconds; kept in milliseconds, as the monitor task compares it with
			    // millisecond timestamps.
			    mSubscriptionRemovalTimeInterval = uiSubscriptionRemovalTimeInterval.longValue() * 1000;
			}
		}
	}

	protected abstract Object getDestinationObject(String destination);
	
	protected abstract DeliveryStatus deliverIndication(Object destinationObject,
							    CIMInstance indication);

	protected enum DeliveryStatus {
		SUCCESSFUL,
		UNSUCCESSFUL,
		ERROR
	 };

	/**
	 * Immutable record of when a subscription first exhausted its retries, stored in
	 * mFailedSubscriptionHash.
	 */
	protected class FailedSubscriptionInfo {

		private final CIMObjectPath mOpFailedSubscription;
		private final long mSubscriptionFailureTime;

		/**
		 * Constructor
		 * 
		 * @param opFailedSubscription
		 * @param subscriptionFailureTime
		 */
		public FailedSubscriptionInfo(CIMObjectPath opFailedSubscription, long subscriptionFailureTime) {

			mOpFailedSubscription = opFailedSubscription;
			mSubscriptionFailureTime = subscriptionFailureTime;
		}

		public CIMObjectPath getSubscriptionObjectPath() {

			return mOpFailedSubscription;
		}

		public long getFailureTime() {

			return mSubscriptionFailureTime;
		}
	}

	public class FailedSubscriptionMonitorTask implements Runnable {

		public volatile boolean mDone = false;

		/**
		 * About once a second, drops failure records older than the removal interval, so a later
		 * failure counts as a first one again. For example, a failure at time T with the 30-day
		 * default expires once the current time passes T + 2592000000 ms. The iterator over
		 * ConcurrentHashMap values tolerates concurrent puts and removes from delivery threads.
		 */
		public void run() {
			Thread currentThread = Thread.currentThread();
			String threadGroupName = currentThread.getThreadGroup().getName();
			String name = threadGroupName+":"+"FailedSubscriptionMonitorTask";
			currentThread.setName(name);

			// Loop until we're done
			while (!mDone) {

				long currentTime = System.currentTimeMillis();

				// Get the subscriptions that have failed
				Collection<FailedSubscriptionInfo> failedSubscriptionCollection = mFailedSubscriptionHash.values();
				Iterator<FailedSubscriptionInfo> iterator = failedSubscriptionCollection.iterator();
				while (iterator.hasNext()) {

					if ((currentTime > iterator.next().getFailureTime() 
							+ mSubscriptionRemovalTimeInterval)) {
						iterator.remove();
					}
				}

				try {
					// Sleep for 1 second to let other threads run.
					Thread.sleep(1000L);
				}
				catch (InterruptedException e) {
				}
			}

			return;
		}

		/**
		 * The flag is volatile so the loop sees it within about one sleep cycle.
		 */
		public void done() {

			mDone = true;
		}

	} // Done with inner class FailedSubscriptionMonitorTask

	/**
	 * Drains one destination's queue on a pool thread and ends, removing the map entry, once the
	 * queue stays empty for about five seconds.
	 */
	public class DeliverIndicationTask implements Runnable {

	    private LinkedBlockingQueue<IndicationDeliveryInfo> mDeliveryInfoQueue;
	    private final String mDestination;
		/**
		 * Constructor: for the indication delivery task.
		 */
		public DeliverIndicationTask(String destination, 
					     LinkedBlockingQueue<IndicationDeliveryInfo> deliveryInfoQueue) {

			mDestination = destination;
			mDeliveryInfoQueue = deliveryInfoQueue;
		}

		public void run() {

			Thread currentThread = Thread.currentThread();
			String threadGroupName = currentThread.getThreadGroup().getName();
			String name =
			    threadGroupName+":"+"DeliverIndicationTask" +
			    " - " + mDestination;
			currentThread.setName(name);

			// Resolved once per task run and reused for every indication sent to this destination.
			Object destinationObject = getDestinationObject(mDestination);

			boolean doLoop = true;
			while (doLoop) {
			    if (mDeliveryInfoQueue.isEmpty()) {
				// Wait a few seconds to see if more arrive
				for (int i = 0; i < 5; ++i) {
				    try {
					Thread.sleep(1000);
					if (!mDeliveryInfoQueue.isEmpty()) {
					    break;
					}
				    } catch (InterruptedException e) {
				    }
				}
			    }
			    IndicationDeliveryInfo info;
			    // Polling and removing the map entry happen under the lock that deliverEvent holds
			    // while adding, so an event cannot land in a queue that no task will drain.
			    synchronized(currentIndicationsMap) {
				info = mDeliveryInfoQueue.poll();
				if (null == info) {
				    doLoop = false;
				    mDeliveryInfoQueue = null;
				    currentIndicationsMap.remove(mDestination);
				    continue;
				}
			    }
			// Get the indication
				CIMInstance ciIndication = info.getIndication();
				if (null != ciIndication) {
					
					long currentTime = System.currentTimeMillis();
					
					long lastAttemptedDeliveryTime;
					// A retried item whose wait has not elapsed goes back to the tail; for
					// example, with mRetryWait 30, an item last tried 10000 ms ago waits until
					// 30000 ms have passed. Other queued items can be delivered meanwhile, so
					// delivery order may change.
					if ((0 != (lastAttemptedDeliveryTime =
						   info.getLastAttemptedDeliveryTime())) && 
					      ((currentTime - lastAttemptedDeliveryTime) <
					       (mRetryWait * 1000))) {
						// need to add this back to the queue.
						mDeliveryInfoQueue.add(info);
					} else {
					DeliveryStatus deliver =
					    deliverIndication(destinationObject,
							      ciIndication);
					// ERROR and UNSUCCESSFUL are both counted as a failed attempt; a success
					// clears the subscription's failure record.
					if (DeliveryStatus.SUCCESSFUL == deliver) {
						mFailedSubscriptionHash.remove(info.getSubscription().getObjectPath());
					}
					else {

						info.incrementDeliveryAttempts();
						// With mRetries 3, the fourth failed attempt hands the item to
						// deliveryFailure, and the item is then dropped rather than requeued.
						if (info.getDeliveryAttempts() > mRetries) {

								deliveryFailure(info, currentTime);
							}
							else {
							    // Stamping the attempt time makes the retry-wait check above apply
							    // on the item's next turn.
							    info.setLastAttemptedDeliveryTime(currentTime);
							    mDeliveryInfoQueue.add(info);
							}
					}
					}
				} else {
					mLogger.severe("Trying to deliver a null indication");
				}

			}

			return;
		}
	}
}
