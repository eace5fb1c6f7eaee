package com.ws.wbem.jserver;

import javax.cim.CIMInstance;

/**
 * The calls the server makes on an indication handler.
 */
public interface IndicationHandlerObjectManagerAdapter {

	/** Starts the handler for the given handler adapter instance. */
	void start(CIMInstance indicationHandlerInstance);

	/** Refuses new indications. */
	void stop();

	/** Ends the handler's background tasks. */
	void shutdown();

	/** Queues the indication for delivery to the listener's destination. */
	void deliverEvent(CIMInstance indication, CIMInstance listener, CIMInstance subscription);

	/** Takes the reliable delivery values of the CIM_IndicationService instance. */
	void refreshIndicationServiceValues(CIMInstance indicationService);
}
