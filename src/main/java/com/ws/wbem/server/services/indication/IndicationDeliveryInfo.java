package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;

/**
 * One indication on its way to a destination, with its delivery attempts so far. The id and the
 * listener name the delivery to the server; the handler reads neither.
 */
public class IndicationDeliveryInfo {

	private final CIMInstance mIndication;
	private final CIMInstance mSubscription;
	private int mDeliveryAttempts = 0;
	/** 0: never tried. */
	private long mLastAttemptedDeliveryTime = 0;

	public IndicationDeliveryInfo(String pId, CIMInstance pIndication, CIMInstance pListener, CIMInstance pSubscription) {
		mIndication = pIndication;
		mSubscription = pSubscription;
	}

	public CIMInstance getIndication() {
		return mIndication;
	}

	public CIMInstance getSubscription() {
		return mSubscription;
	}

	public int getDeliveryAttempts() {
		return mDeliveryAttempts;
	}

	public void incrementDeliveryAttempts() {
		mDeliveryAttempts++;
	}

	public long getLastAttemptedDeliveryTime() {
		return mLastAttemptedDeliveryTime;
	}

	public void setLastAttemptedDeliveryTime(long pTime) {
		mLastAttemptedDeliveryTime = pTime;
	}
}
