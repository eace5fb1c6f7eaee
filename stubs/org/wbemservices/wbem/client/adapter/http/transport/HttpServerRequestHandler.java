/*
 * Stand-in for the HTTP transport's request handler (not served by any registry): what a server
 * endpoint calls for each request.
 */
package org.wbemservices.wbem.client.adapter.http.transport;

public interface HttpServerRequestHandler {

	/** Reads the request and writes the answer's body. */
	void handleRequest(InboundRequest pRequest) throws Exception;
}
