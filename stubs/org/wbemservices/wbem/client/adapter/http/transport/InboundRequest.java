/*
 * Stand-in for the HTTP transport's inbound request (not served by any registry): one HTTP
 * request and its answer.
 */
package org.wbemservices.wbem.client.adapter.http.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface InboundRequest {

	/** The request's body. */
	InputStream getInputStream() throws IOException;

	/** The answer's body. */
	OutputStream getOutputStream() throws IOException;

	/** Writes the request line and headers. */
	void dumpInHeader(OutputStream pOut) throws IOException;

	/** Writes the answer's headers. */
	void dumpOutHeader(OutputStream pOut) throws IOException;
}
