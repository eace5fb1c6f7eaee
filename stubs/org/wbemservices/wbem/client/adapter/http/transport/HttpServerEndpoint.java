/*
 * Stand-in for the HTTP transport's server endpoint (not served by any registry), handing on to
 * the JDK's com.sun.net.httpserver: HTTP, or HTTPS from a keystore, a truststore, a client
 * authentication flag and a cipher list.
 */
package org.wbemservices.wbem.client.adapter.http.transport;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves HTTP, or HTTPS when built secure, through the JDK's com.sun.net.httpserver: listen builds
 * the server, routes every path to handle, starts it and returns a listener whose close stops it
 * without waiting. handle buffers the handler's whole answer in memory, then sends it with status
 * 200, or 500 if the handler threw, and closes the exchange; an empty answer goes out with no
 * body.
 */
public class HttpServerEndpoint {

	private final int mPort;
	private final boolean mSecure;

	/**
	 * @param pHost the host the endpoint serves; listen's bind address decides where it listens
	 */
	public HttpServerEndpoint(String pHost, int pPort, boolean pSecure) {
		mPort = pPort;
		mSecure = pSecure;
	}

	/**
	 * Listens on pBindAddress, or on every interface when it is null or empty, and hands each
	 * request to pHandler. The keystore password opens the truststore too.
	 */
	public ServerEndpointListener listen(final HttpServerRequestHandler pHandler, String pBindAddress,
			final boolean pNeedClientAuth, String pKeystoreFile, String pKeystorePassword, String pTruststoreFile,
			final String[] pCiphers) throws IOException, GeneralSecurityException {
		InetSocketAddress lAddress = null == pBindAddress || pBindAddress.isEmpty() ? new InetSocketAddress(mPort)
				: new InetSocketAddress(pBindAddress, mPort);
		HttpServer lServer;
		if (mSecure) {
			char[] lPassword = null == pKeystorePassword ? null : pKeystorePassword.toCharArray();
			KeyManagerFactory lKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			lKeys.init(load(pKeystoreFile, lPassword), lPassword);
			TrustManagerFactory lTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			lTrust.init(null == pTruststoreFile ? null : load(pTruststoreFile, lPassword));
			SSLContext lContext = SSLContext.getInstance("TLS");
			lContext.init(lKeys.getKeyManagers(), lTrust.getTrustManagers(), null);
			HttpsServer lHttps = HttpsServer.create(lAddress, 0);
			lHttps.setHttpsConfigurator(new HttpsConfigurator(lContext) {
				public void configure(HttpsParameters pParameters) {
					SSLParameters lParameters = getSSLContext().getDefaultSSLParameters();
					lParameters.setNeedClientAuth(pNeedClientAuth);
					if (null != pCiphers) {
						lParameters.setCipherSuites(pCiphers);
					}
					pParameters.setSSLParameters(lParameters);
				}
			});
			lServer = lHttps;
		}
		else {
			lServer = HttpServer.create(lAddress, 0);
		}
		lServer.createContext("/", pExchange -> handle(pHandler, pExchange));
		lServer.start();
		final HttpServer lStarted = lServer;
		return () -> lStarted.stop(0);
	}

	private static KeyStore load(String pFile, char[] pPassword) throws IOException, GeneralSecurityException {
		KeyStore lStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream lIn = new FileInputStream(pFile)) {
			lStore.load(lIn, pPassword);
		}
		return lStore;
	}

	/** Answers with what the handler wrote: 200, or 500 when it threw. */
	private static void handle(HttpServerRequestHandler pHandler, final HttpExchange pExchange) throws IOException {
		final ByteArrayOutputStream lAnswer = new ByteArrayOutputStream();
		pExchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		int lStatus = 200;
		try {
			pHandler.handleRequest(new InboundRequest() {
				public InputStream getInputStream() {
					return pExchange.getRequestBody();
				}

				public OutputStream getOutputStream() {
					return lAnswer;
				}

				public void dumpInHeader(OutputStream pOut) throws IOException {
					String lLine = pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " "
							+ pExchange.getProtocol() + "\r\n";
					pOut.write(lLine.getBytes(StandardCharsets.ISO_8859_1));
					dump(pExchange.getRequestHeaders(), pOut);
				}

				public void dumpOutHeader(OutputStream pOut) throws IOException {
					dump(pExchange.getResponseHeaders(), pOut);
				}
			});
		}
		catch (Exception e) {
			Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE, "Request handler failed", e);
			lStatus = 500;
		}
		pExchange.sendResponseHeaders(lStatus, 0 == lAnswer.size() ? -1 : lAnswer.size());
		lAnswer.writeTo(pExchange.getResponseBody());
		pExchange.close();
	}

	private static void dump(Headers pHeaders, OutputStream pOut) throws IOException {
		StringBuilder lText = new StringBuilder();
		for (Map.Entry<String, List<String>> lHeader : pHeaders.entrySet()) {
			lText.append(lHeader.getKey()).append(": ").append(String.join(", ", lHeader.getValue())).append("\r\n");
		}
		pOut.write(lText.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
