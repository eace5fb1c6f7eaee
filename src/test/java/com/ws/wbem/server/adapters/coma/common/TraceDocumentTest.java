/*
 * Exercises TraceDocument.trace against the com.ws.wbem.jserver logger and captures its output
 * through Instances.Log. A DOM document is traced at FINE, optionally preceded by the request's
 * inbound or outbound header. A raw byte stream is traced only at FINEST. A null document, a null
 * logger, or a level above FINE traces nothing. Each test sets the logger level itself after Log
 * has set it to FINEST.
 */
package com.ws.wbem.server.adapters.coma.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.wbemservices.wbem.client.adapter.http.transport.InboundRequest;
import org.xml.sax.InputSource;

class TraceDocumentTest {

	private final Instances.Log mLog = new Instances.Log();
	private final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/** A request whose headers name their direction. */
	private final InboundRequest mRequest = new InboundRequest() {
		public InputStream getInputStream() {
			return new ByteArrayInputStream(new byte[0]);
		}

		public OutputStream getOutputStream() {
			return new ByteArrayOutputStream();
		}

		public void dumpInHeader(OutputStream pOut) throws IOException {
			pOut.write("POST /cimom HTTP/1.1\r\n\r\n".getBytes());
		}

		public void dumpOutHeader(OutputStream pOut) throws IOException {
			pOut.write("Content-Type: application/xml\r\n\r\n".getBytes());
		}
	};

	@AfterEach
	void tearDown() {
		mLog.close();
	}

	private static Document document() throws Exception {
		DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
		// With external DTD loading turned off, the parse succeeds without resolving /dtd/cim.dtd,
		// and the DOCTYPE stays in the document for trace to write out.
		lFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return lFactory.newDocumentBuilder().parse(new InputSource(
				new StringReader("<!DOCTYPE CIM SYSTEM \"/dtd/cim.dtd\"><CIM CIMVERSION=\"2.0\"/>")));
	}

	private LogRecord only() {
		assertEquals(1, mLog.mRecords.size());
		// Asserts there is exactly one record and removes it, so the next trace in the same test
		// starts from an empty list.
		return mLog.mRecords.remove(0);
	}

	@Test
	void tracesTheDocumentAtFineWithOrWithoutHeaders() throws Exception {
		mLogger.setLevel(Level.FINE);
		TraceDocument.trace(document(), mLogger);
		LogRecord lPlain = only();
		assertEquals(Level.FINE, lPlain.getLevel());
		// The system identifier comes out as cim.dtd, so the traced text does not simply repeat
		// the parsed path.
		assertTrue(lPlain.getMessage().contains("<!DOCTYPE CIM SYSTEM \"cim.dtd\">"));
		assertTrue(lPlain.getMessage().contains("<CIM CIMVERSION=\"2.0\"/>"));

		TraceDocument.trace(document(), mRequest, TraceDocument.HeaderType.in, mLogger);
		// The dumped header bytes come first, directly followed by the serialized document
		// starting with its XML declaration.
		assertTrue(only().getMessage().startsWith("POST /cimom HTTP/1.1\r\n\r\n<?xml"));
		TraceDocument.trace(document(), mRequest, TraceDocument.HeaderType.out, mLogger);
		assertTrue(only().getMessage().startsWith("Content-Type: application/xml\r\n\r\n<?xml"));
	}

	@Test
	void tracesAStreamAtFinestOnly() throws Exception {
		ByteArrayOutputStream lBody = new ByteArrayOutputStream();
		lBody.write("<CIM/>".getBytes("UTF-8"));
		mLogger.setLevel(Level.FINE);
		// At FINE the stream variant logs nothing. The stream keeps its bytes for the FINEST call
		// below.
		TraceDocument.trace(lBody, mRequest, TraceDocument.HeaderType.in, mLogger);
		assertTrue(mLog.mRecords.isEmpty());

		mLogger.setLevel(Level.FINEST);
		TraceDocument.trace(lBody, mRequest, TraceDocument.HeaderType.in, mLogger);
		LogRecord lRecord = only();
		assertEquals(Level.FINEST, lRecord.getLevel());
		// The stream's bytes follow the header exactly as written, with no XML declaration added.
		assertEquals("POST /cimom HTTP/1.1\r\n\r\n<CIM/>", lRecord.getMessage());
	}

	@Test
	void tracesNothingWithoutDocumentOrLoggerOrFine() throws Exception {
		mLogger.setLevel(Level.FINE);
		TraceDocument.trace(null, mLogger);
		TraceDocument.trace(document(), null);
		mLogger.setLevel(Level.INFO);
		TraceDocument.trace(document(), mLogger);
		assertTrue(mLog.mRecords.isEmpty());
	}
}
