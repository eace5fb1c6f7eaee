package com.ws.wbem.jserver;

import com.ws.wbem.TLSInfo;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A protocol endpoint that the server starts and stops per TCP protocol endpoint instance.
 */
public interface ProtocolEndpoint {

	void initialize(WBEMServer server, ProviderHandle providerHandle);

	/** Listens on the port; a TLSInfo makes it secure. */
	void start(String tcpInstanceName, int port, String ipAddr, TLSInfo tlsInfo) throws WBEMException;

	void stop(String tcpInstanceName);
}
