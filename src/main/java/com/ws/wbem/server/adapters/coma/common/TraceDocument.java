/*
 * Writes XML trace output to a java.util.logging Logger, optionally prefixed by an HTTP request's
 * inbound or outbound header dump. One overload serializes a DOM Document with a JAXP Transformer;
 * another logs bytes already held in a ByteArrayOutputStream. Both return at once unless the
 * logger is non-null and FINE is enabled. Neither lets a Throwable escape: failures, including
 * OutOfMemoryError, become WARNING messages.
 */
package com.ws.wbem.server.adapters.coma.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.wbemservices.wbem.client.adapter.http.transport.InboundRequest;

public class TraceDocument {

    /**
     * Traces the document without the HTTP in/out headers. Use the other trace method to include them.
     */
    public static void trace(Document document, Logger logger) {
        // With a null request no header is dumped, so the null HeaderType is never consulted.
        trace(document, null, null, logger);
    }

    public static void trace(ByteArrayOutputStream aOut, InboundRequest aReq, HeaderType aType, Logger logger) {
        
        // This check comes before any buffer is built, so disabled tracing costs no copying of the
        // output bytes.
        if (logger == null || !logger.isLoggable(Level.FINE)) {return;}

        try {
            StringBuffer buf = new StringBuffer();
            // A missing request only loses the header: a warning is logged and the body is still
            // traced.
            if (null == aReq){
                logger.warning("Cannot log XML header because InboundRequest object is null");
            }else {
                ByteArrayOutputStream aBAO = new ByteArrayOutputStream();
                try {
                    // Any HeaderType other than in, including null, dumps the outbound header.
                    if (aType == HeaderType.in) aReq.dumpInHeader(aBAO);
                    else aReq.dumpOutHeader(aBAO);
                    buf.append(aBAO.toString());
                } catch (Exception e) {
                    // A header failure is logged but does not stop the body from being traced.
                    logger.warning("Caught exception trying to log headers: " + e.getMessage());
                }
            }
            if (null == aOut){
                logger.warning("Cannot log XML info because there is nothing to log");
            }else {
                // "UTF8" is a Java charset alias for UTF-8, so the body bytes are decoded as UTF-8
                // text.
                buf.append(aOut.toString("UTF8"));
            }
            // When the request was null and aOut was null, the buffer stays empty and only the two
            // warnings are logged.
            if (buf.length() > 0){
                logger.finest(buf.toString());
            }
        } catch (Throwable thr) {
            // OutOfMemoryError gets its own message because large XML bodies are copied in memory
            // several times while being traced.
            if (thr instanceof OutOfMemoryError)
                logger.warning("The server ran out of memory parsing XML for tracing.  XML will not be logged for last operation");
            else
                logger.warning("Caught exceptionxception trying to trace XML: " + thr.getMessage());
        }
    }

    public static void trace(Document document, InboundRequest aReq, HeaderType aType, Logger logger) {
        // A null document returns silently, without the warning the byte overload gives for
        // missing output.
        if (logger == null || !logger.isLoggable(Level.FINE) || null == document) {return;}

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DocumentType doctype = document.getDoctype();
            // Only the last path element of the doctype's system id is kept, so "dtd/cim.dtd" is
            // written as "cim.dtd".
            if (doctype != null) {
                String systemId = doctype.getSystemId();
                if (systemId != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                            new File(systemId).getName());
                }
            }

            DOMSource domSource = new DOMSource(document);
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();

            transformer.transform(domSource, new StreamResult(aOut));

            StringBuffer buf = new StringBuffer();
            // Unlike the byte overload, a null request here skips the headers without any warning.
            if (aReq != null) {
                ByteArrayOutputStream aBAO = new ByteArrayOutputStream();
                try {
                    if (aType == HeaderType.in) aReq.dumpInHeader(aBAO);
                    else aReq.dumpOutHeader(aBAO);
                    buf.append(aBAO.toString());
                } catch (Exception e) {
                    logger.warning("Caught exception trying to log headers: " + e.getMessage());
                }
            }
            // The transformer writes UTF-8, so the body is decoded as UTF-8.
            buf.append(aOut.toString("UTF8"));
            logger.fine(buf.toString());

        } catch (TransformerConfigurationException e) {
            logger.warning("Caught TransformerConfigurationException trying to trace XML: " + e.getMessage());
        } catch (TransformerException e) {
            logger.warning("Caught Transformer trying to trace XML: " + e.getMessage());
        } catch (Throwable thr) {
            if (thr instanceof OutOfMemoryError)
                logger.warning("The server ran out of memory parsing XML for tracing.  XML will not be logged for last operation");
            else
                logger.warning("Caught exceptionxception trying to trace XML: " + thr.getMessage());
        }
    }
    
    /**
     * Selects which header an InboundRequest dumps ahead of the traced body.
     */
    public enum HeaderType{
        in,
        out
    }
}
