/*
 * Runs the e-mail indication handler against a WBEMServer loaded the way the example loads it,
 * with GreenMail on the loopback address as the SMTP server. setUp creates the adapter, both
 * providers, a listener with two addresses and a subscription, then initializes the handler. Each
 * test then creates its own setting data, and the indication service when it needs one, before it
 * calls start. It then delivers alert indications and checks GreenMail, the captured log or the
 * handler's fields mStarted, currentIndicationsMap, mFailedSubscriptionHash, mRetries and
 * mRetryWait. Sending happens off the test thread, so results are waited for through await or
 * GreenMail's waits. tearDown stops and shuts down the handler, then GreenMail and the log.
 */
package com.ws.wbem.server.adapters.coma.common;

import static com.ws.wbem.server.adapters.coma.common.Instances.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.mail.internet.MimeMessage;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The e-mail indication handler joined as the example joins it, GreenMail as the SMTP server.
 */
class EMailIndicationHandlerTest {

	/**
	 * The SEVERE log text that three tests wait for after a send fails.
	 */
	private static final String SEND_FAILED = "Caught exception when trying to deliver indication";
	/**
	 * Port 0 leaves the port free to choose, so tests read the real one back through
	 * getSmtp().getPort().
	 */
	private final GreenMail mGreenMail = new GreenMail(smtp(0));
	private final WBEMServer mServer = new WBEMServer();
	private final EMailIndicationHandler mHandler = new EMailIndicationHandler();
	private final Log mLog = new Log();
	/**
	 * JUnit makes a new test instance for each test, so these fields and the server start fresh
	 * every time.
	 */
	private CIMInstance mAdapter;
	private CIMInstance mListener;
	private CIMInstance mSubscription;

	@BeforeEach
	void setUp() {
		mGreenMail.start();
		// No setting data is created here, so each test picks its port and extra properties, or
		// leaves it out altogether.
		mAdapter = create(mServer, "WS_EMailIndicationHandlerAdapter", key("Name", "EMailIndicationHandler"));
		mServer.register("WS_EMailIndicationHandlerSettingData", new EMailIndicationHandlerSettingDataProvider());
		mServer.register("WS_EMailIndicationHandlerSettingDataSetting", new EMailIndicationHandlerSettingDataSettingProvider());
		// One Destination value holding two comma-separated addresses; the first test expects each
		// address to get every message.
		mListener = create(mServer, "CIM_ListenerDestination", key("Name", "Listener"),
				string("Destination", "ops@one.example, admin@two.example"));
		mSubscription = create(mServer, "CIM_IndicationSubscription",
				new CIMProperty<Object>("Handler", null, mListener.getObjectPath(), true), uint16("SubscriptionState", 2));
		// Only initialize here: start is left to each test, because the setting data must exist
		// before start.
		mHandler.initialize(mServer);
	}

	@AfterEach
	void tearDown() {
		// Some tests have already stopped or shut down the handler, and these calls run again for
		// them.
		mHandler.stop();
		mHandler.shutdown();
		mGreenMail.stop();
		mLog.close();
	}

	private static ServerSetup smtp(int pPort) {
		return new ServerSetup(pPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
	}

	/**
	 * The four base properties come first and pMore follows; pPort is an Object so that both
	 * GreenMail's port and a literal like 25 become the smtpPort string.
	 */
	private CIMInstance settings(Object pPort, CIMProperty<?>... pMore) {
		return create(mServer, "WS_EMailIndicationHandlerSettingData", key("InstanceID", "WS:EMail"),
				Stream.concat(Stream.of(string("smtpHost", "127.0.0.1"), string("smtpPort", String.valueOf(pPort)),
						string("emailFrom", "cimserver@localhost"), string("emailSubject", "CIM indication")),
						Stream.of(pMore)).toArray(CIMProperty<?>[]::new));
	}

	/**
	 * The retry interval is fixed at 1, so retries come quickly; only the attempts, the removal
	 * action and its interval vary.
	 */
	private void indicationService(int pRetries, int pRemovalAction, long pRemovalSeconds) {
		create(mServer, "CIM_IndicationService", key("Name", "IndicationService"),
				uint16("DeliveryRetryAttempts", pRetries), uint32("DeliveryRetryInterval", 1),
				uint16("SubscriptionRemovalAction", pRemovalAction), uint32("SubscriptionRemovalTimeInterval", pRemovalSeconds));
	}

	private void deliver(String pDescription) {
		deliver(pDescription, mListener);
	}

	/**
	 * Each call builds a fresh CIM_AlertIndication holding only Description, always for the same
	 * subscription.
	 */
	private void deliver(String pDescription, CIMInstance pListener) {
		mHandler.deliverEvent(new CIMInstance(path("CIM_AlertIndication"),
				new CIMProperty<?>[] { string("Description", pDescription) }), pListener, mSubscription);
	}

	/**
	 * Built in memory and never stored; Destination is its only property.
	 */
	private static CIMInstance listener(String pDestination) {
		return new CIMInstance(path("CIM_ListenerDestination"), new CIMProperty<?>[] { string("Destination", pDestination) });
	}

	/** A port that nothing listens on. */
	private int closedPort() {
		// The port is read before GreenMail stops, so sends to it fail until a test starts a new
		// GreenMail on that same port.
		int lPort = mGreenMail.getSmtp().getPort();
		mGreenMail.stop();
		return lPort;
	}

	@Test
	void deliversEachIndicationToEveryAddressInOrder() throws Exception {
		settings(mGreenMail.getSmtp().getPort());
		mHandler.start(mAdapter);
		deliver("disk full");
		deliver("disk cleared");

		// After the wait, both inboxes must hold two messages, in delivery order, with the
		// configured sender and subject.
		assertTrue(mGreenMail.waitForIncomingEmail(10000, 2));
		for (String lAddress : new String[] { "ops@one.example", "admin@two.example" }) {
			List<StoredMessage> lInbox = mGreenMail.getManagers().getImapHostManager()
					.getInbox(mGreenMail.getUserManager().getUserByEmail(lAddress)).getMessages();
			assertEquals(2, lInbox.size());
			MimeMessage lFirst = lInbox.get(0).getMimeMessage();
			assertEquals("cimserver@localhost", lFirst.getFrom()[0].toString());
			assertEquals("CIM indication", lFirst.getSubject());
			assertTrue(GreenMailUtil.getBody(lFirst).contains("Description = \"disk full\";"));
			assertTrue(GreenMailUtil.getBody(lInbox.get(1).getMimeMessage()).contains("Description = \"disk cleared\";"));
		}
	}

	/**
	 * An empty CSV cell arrives as null. Rows: SMTPS against a plain SMTP server fails; plain with
	 * the right login delivers; no protocol with a wrong password fails.
	 */
	@ParameterizedTest
	@CsvSource({ "SMTPS,,,false", "plain,cimuser,secret,true", ",cimuser,wrong,false" })
	void startTakesProtocolAndCredentials(String pProtocol, String pUsername, String pPassword, boolean pDelivered)
			throws Exception {
		// The account that the second and third rows log in to, with the password secret.
		mGreenMail.setUser("cimuser@localhost", "cimuser", "secret");
		indicationService(0, 2, 60);
		settings(mGreenMail.getSmtp().getPort(), string("protocol", pProtocol), string("smtpUsername", pUsername),
				string("smtpPassword", pPassword));
		mHandler.start(mAdapter);
		deliver("disk full");
		if (pDelivered) {
			assertTrue(mGreenMail.waitForIncomingEmail(10000, 1));
		}
		else {
			await(() -> mLog.has(Level.SEVERE, SEND_FAILED));
			assertEquals(0, mGreenMail.getReceivedMessages().length);
		}
	}

	@Test
	void startWithoutSettingDataOrHostStopsTheHandler() {
		// The first start has no setting data at all; the second has setting data with a port but
		// no smtpHost. mStarted must stay false both times.
		mHandler.start(mAdapter);
		assertFalse(mHandler.mStarted);
		assertTrue(mLog.has(Level.SEVERE, "could not find it's associated SettingData"));

		create(mServer, "WS_EMailIndicationHandlerSettingData", key("InstanceID", "WS:EMail"), string("smtpPort", "25"));
		mHandler.start(mAdapter);
		assertFalse(mHandler.mStarted);
		assertTrue(mLog.has(Level.SEVERE, "Could not get smtp Hostname"));
	}

	@Test
	void refusedDeliveriesAreLoggedAndNothingIsSent() throws Exception {
		settings(mGreenMail.getSmtp().getPort());
		mHandler.start(mAdapter);
		CIMInstance lNoDestination = new CIMInstance(mListener.getObjectPath(), new CIMProperty<?>[0]);
		mHandler.deliverEvent(mSubscription, lNoDestination, mSubscription);
		mHandler.deliverEvent(null, mListener, mSubscription);
		mHandler.stop();
		deliver("disk full");

		assertTrue(mLog.has(Level.SEVERE, "\"Destination\" value of the listener instance is null"));
		assertTrue(mLog.has(Level.SEVERE, "the specified indication was null"));
		assertTrue(mLog.has(Level.SEVERE, "service is stopped"));
		assertFalse(mGreenMail.waitForIncomingEmail(1000, 1));
	}

	/** An event that comes while the idle task waits for the map's lock to end is still delivered. */
	@Test
	void eventAtTheIdleTasksEndIsDelivered() throws Exception {
		settings(mGreenMail.getSmtp().getPort());
		mHandler.start(mAdapter);
		deliver("disk full");
		assertTrue(mGreenMail.waitForIncomingEmail(10000, 1));
		// Holding the map's lock keeps a DeliverIndicationTask thread BLOCKED; the second deliver
		// comes while it waits. Two indications to two addresses make four messages.
		synchronized (mHandler.currentIndicationsMap) {
			await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
					t -> t.getName().contains("DeliverIndicationTask") && t.getState() == Thread.State.BLOCKED));
			deliver("disk cleared");
		}
		await(() -> 4 == mGreenMail.getReceivedMessages().length);
	}

	/** With all 39 delivery threads busy a new destination is refused, and served once they are free. */
	@Test
	void refusedDestinationIsServedLater() throws Exception {
		settings(mGreenMail.getSmtp().getPort());
		mHandler.start(mAdapter);
		// 39 different destinations fill the delivery threads, so the 40th is rejected; once the
		// map is empty the same destination is accepted, giving 40 messages.
		for (int i = 0; i < 39; i++) {
			deliver("disk full", listener("ops" + i + "@one.example"));
		}
		assertThrows(RejectedExecutionException.class, () -> deliver("disk full", listener("late@two.example")));
		await(() -> mHandler.currentIndicationsMap.isEmpty());
		deliver("disk full", listener("late@two.example"));
		assertTrue(mGreenMail.waitForIncomingEmail(10000, 40));
	}

	@Test
	void restartTakesChangedSettings() throws Exception {
		// A second GreenMail on another free port, the target after restart.
		GreenMail lOther = new GreenMail(smtp(0));
		lOther.start();
		try {
			CIMInstance lSettings = settings(mGreenMail.getSmtp().getPort());
			mHandler.start(mAdapter);
			deliver("disk full");
			assertTrue(mGreenMail.waitForIncomingEmail(10000, 1));

			mHandler.stop();
			// The property list names only smtpPort, so the other settings stay as they were
			// before start reads them again.
			mServer.modifyInstance(lSettings.deriveInstance(new CIMProperty<?>[] {
					string("smtpPort", String.valueOf(lOther.getSmtp().getPort())) }), new String[] { "smtpPort" });
			mHandler.start(mAdapter);
			deliver("disk cleared");
			assertTrue(lOther.waitForIncomingEmail(10000, 1));
		}
		finally {
			lOther.stop();
		}
	}

	@Test
	void failedSendIsRetried() throws Exception {
		// The failure is logged first, then GreenMail starts on the same port, where one of the
		// two retries, one second apart, must land.
		int lPort = closedPort();
		indicationService(2, 2, 60);
		settings(lPort);
		mHandler.start(mAdapter);
		deliver("disk full");
		await(() -> mLog.has(Level.SEVERE, SEND_FAILED));

		GreenMail lLate = new GreenMail(smtp(lPort));
		lLate.start();
		try {
			assertTrue(lLate.waitForIncomingEmail(10000, 1));
		}
		finally {
			lLate.stop();
		}
	}

	/** The second exhaustion, seconds after the first and within the interval, removes or disables. */
	@ParameterizedTest
	@ValueSource(ints = { 2, 3 })
	void secondExhaustionActsOnTheSubscription(int pAction) throws Exception {
		// With no retries the first failed send already exhausts delivery; the second comes two
		// seconds later, inside the 60 s interval.
		indicationService(0, pAction, 60);
		settings(closedPort());
		mHandler.start(mAdapter);
		CIMObjectPath lPath = mSubscription.getObjectPath();
		deliver("disk full");
		await(() -> mHandler.mFailedSubscriptionHash.containsKey(lPath));
		Thread.sleep(2000);
		deliver("disk still full");

		if (2 == pAction) {
			// Action 2 must remove the subscription; action 3 must leave it in the repository with
			// SubscriptionState 4.
			await(() -> !mServer.enumerateInstances(lPath, null).hasNext());
		}
		else {
			await(() -> new UnsignedInteger16(4).equals(
					mServer.getInternalProvider().getInstance(lPath, null).getPropertyValue("SubscriptionState")));
		}
	}

	@Test
	void deliveryClearsTheFailureRecord() throws Exception {
		// The first send fails and is recorded; a later send to a GreenMail on the same port must
		// empty the record.
		int lPort = closedPort();
		indicationService(0, 2, 60);
		settings(lPort);
		mHandler.start(mAdapter);
		deliver("disk full");
		await(() -> mHandler.mFailedSubscriptionHash.containsKey(mSubscription.getObjectPath()));

		GreenMail lLate = new GreenMail(smtp(lPort));
		lLate.start();
		try {
			deliver("disk cleared");
			assertTrue(lLate.waitForIncomingEmail(10000, 1));
			await(() -> mHandler.mFailedSubscriptionHash.isEmpty());
		}
		finally {
			lLate.stop();
		}
	}

	@Test
	void failureRecordExpiresAfterTheInterval() throws Exception {
		// With a 1 s removal interval the record must vanish without any further delivery.
		indicationService(0, 2, 1);
		settings(closedPort());
		mHandler.start(mAdapter);
		deliver("disk full");
		await(() -> mHandler.mFailedSubscriptionHash.containsKey(mSubscription.getObjectPath()));
		await(() -> mHandler.mFailedSubscriptionHash.isEmpty());
	}

	@Test
	void unreadableIndicationServiceGivesDefaultRetries() {
		// The values are set to 0 and 1 first, so the 3 and 30 that start leaves can only come
		// from its defaults.
		mHandler.refreshIndicationServiceValues(new CIMInstance(path("CIM_IndicationService"),
				new CIMProperty<?>[] { uint16("DeliveryRetryAttempts", 0), uint32("DeliveryRetryInterval", 1) }));
		mServer.register("CIM_IndicationService", new GenericReadOnlyProvider() {
			public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath pPath, String[] pPropertyList,
					String pAssociationName, String pRole, boolean pDeep) throws WBEMException {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "unreadable");
			}
		});
		// Port 25 is never contacted, since nothing is delivered.
		settings(25);
		mHandler.start(mAdapter);
		assertEquals(3, mHandler.mRetries);
		assertEquals(30, mHandler.mRetryWait);
	}

	@Test
	void shutdownEndsTheMonitorTask() throws Exception {
		// Shut down straight after initialize in setUp, without any start.
		mHandler.shutdown();
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().endsWith("FailedSubscriptionMonitorTask")));
	}
}
