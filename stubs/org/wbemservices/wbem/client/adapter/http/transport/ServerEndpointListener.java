/*
 * Stand-in for the HTTP transport's listener (not served by any registry): a listening port.
 */
package org.wbemservices.wbem.client.adapter.http.transport;

public interface ServerEndpointListener {

	/** Stops listening. */
	void close();
}
