/*
 * Drives an anonymous HTTPProtocolService subclass through start and stop on real sockets, over
 * plain HTTP and over TLS, and checks what it serves, logs and writes to the properties file.
 * setUp points the system property jserver.omcaPropertiesFile at a file in the JUnit temporary
 * directory, so each test can read back the port the service recorded there. tearDown stops the
 * "endpoint" service, clears the property and detaches the log handler. The handler the subclass
 * supplies writes back the scheme it was built for, so "answer over http" or "answer over https"
 * shows which listener answered.
 */
package com.ws.wbem.server.adapters.coma.common;

import static org.junit.jupiter.api.Assertions.*;

import com.ws.wbem.TLSInfo;
import com.ws.wbem.jserver.WBEMServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wbemservices.wbem.client.adapter.http.transport.HttpServerRequestHandler;

/**
 * An HTTPProtocolService subclass, as a caller of the base writes it, serving real requests.
 */
class HTTPProtocolServiceTest {

	@TempDir
	Path mDir;
	private HTTPProtocolService mService;
	/**
	 * Created with each test instance, so it is attached to the server logger before any test body
	 * runs. tearDown must close it, or the handler and the FINEST level stay on the shared logger
	 * for later tests.
	 */
	private final Instances.Log mLog = new Instances.Log();

	@BeforeEach
	void setUp() throws Exception {
		// The property is set before the service is built. The tests then read it back as
		// "httpPort=<port>" or "httpsPort=<port>".
		System.setProperty("jserver.omcaPropertiesFile", mDir.resolve("omca.properties").toString());
		mService = new HTTPProtocolService("CIM-XML") {
			protected HttpServerRequestHandler getRequestHandler(WBEMServer pServer, String pIPAddr, String pProtocol,
					String pScheme, int pPort) {
				// Ignores the request and answers every call with the scheme string, which the
				// tests compare to tell the HTTP and HTTPS listeners apart.
				return pRequest -> pRequest.getOutputStream().write(("answer over " + pScheme).getBytes());
			}
		};
	}

	@AfterEach
	void tearDown() {
		// Stopping here frees the port even when a test fails partway. The first test shows that
		// stopping an endpoint that is already stopped, or that is unknown, does not throw.
		mService.stop("endpoint");
		System.clearProperty("jserver.omcaPropertiesFile");
		mLog.close();
	}

	/**
	 * Binding port 0 makes the OS pick a free port, which is released when the socket closes so
	 * start can bind it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket lSocket = new ServerSocket(0)) {
			return lSocket.getLocalPort();
		}
	}

	private static String get(String pUrl, SSLContext pContext) throws Exception {
		// Pinned to HTTP/1.1 so the client sends plain requests without an HTTP/2 upgrade attempt.
		HttpClient.Builder lBuilder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		// A null context builds a plain client. Otherwise the context supplies both the trust
		// needed for the server's certificate and any client key the client offers.
		HttpClient lClient = null == pContext ? lBuilder.build() : lBuilder.sslContext(pContext).build();
		return lClient.send(HttpRequest.newBuilder(URI.create(pUrl)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void servesHttpUntilStoppedAndRecordsThePort() throws Exception {
		int lPort = freePort();
		mService.start("endpoint", lPort, "localhost", null);
		assertEquals("answer over http", get("http://localhost:" + lPort + "/", null));
		// A second start under the same name fails with CIM_ERR_FAILED, even on a different free
		// port.
		assertEquals(WBEMException.CIM_ERR_FAILED, assertThrows(WBEMException.class,
				() -> mService.start("endpoint", freePort(), "localhost", null)).getID());

		mService.stop("endpoint");
		mService.stop("unknown");
		// Once the service is stopped the connection is refused, which HttpClient reports as an
		// IOException.
		assertThrows(IOException.class, () -> get("http://localhost:" + lPort + "/", null));
		assertEquals("httpPort=" + lPort + "\n", Files.readString(mDir.resolve("omca.properties")));
	}

	@Test
	void servesHttpsToClientsWithACertificate() throws Exception {
		String lKeystore = mDir.resolve("keystore.p12").toString();
		// Generates an RSA key pair with a self-signed certificate whose subject alternative name
		// is localhost, so the client's hostname check passes. The same file later serves as
		// keystore and truststore on both sides.
		Process lKeytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", lKeystore, "-storepass", "changeit", "-alias", "localhost", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, lKeytool.waitFor());
		TLSInfo lTls = new TLSInfo();
		// Requires a client certificate, so a client without key managers fails the handshake.
		lTls.authReq = true;
		lTls.keystoreFile = lKeystore;
		lTls.keystorePassword = "changeit";
		lTls.truststoreFile = lKeystore;
		lTls.ciphers = new String[] { "TLS_AES_128_GCM_SHA256" };
		int lPort = freePort();
		mService.start("endpoint", lPort, "localhost", lTls);

		KeyStore lStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream lIn = new FileInputStream(lKeystore)) {
			lStore.load(lIn, "changeit".toCharArray());
		}
		KeyManagerFactory lKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		lKeys.init(lStore, "changeit".toCharArray());
		TrustManagerFactory lTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		lTrust.init(lStore);
		SSLContext lWithCertificate = SSLContext.getInstance("TLS");
		// Holds the same key as the server, so this client can present a certificate and also
		// trust the server's self-signed one.
		lWithCertificate.init(lKeys.getKeyManagers(), lTrust.getTrustManagers(), null);
		SSLContext lWithout = SSLContext.getInstance("TLS");
		// Trusts the server but offers no certificate, so the required client authentication fails
		// and send throws IOException.
		lWithout.init(null, lTrust.getTrustManagers(), null);

		String lUrl = "https://localhost:" + lPort + "/";
		assertEquals("answer over https", get(lUrl, lWithCertificate));
		assertThrows(IOException.class, () -> get(lUrl, lWithout));
		assertEquals("httpsPort=" + lPort + "\n", Files.readString(mDir.resolve("omca.properties")));
	}

	@Test
	void invalidCipherStartsNothing() throws Exception {
		TLSInfo lTls = new TLSInfo();
		lTls.ciphers = new String[] { "NO_SUCH_CIPHER" };
		int lPort = freePort();
		// start does not throw on an unknown cipher. The test expects a SEVERE entry in the log
		// and no listener on the port.
		mService.start("endpoint", lPort, "localhost", lTls);

		assertTrue(mLog.has(Level.SEVERE, "invalid ciphers:NO_SUCH_CIPHER"));
		assertThrows(IOException.class, () -> get("http://localhost:" + lPort + "/", null));
		// Starting under the same name again must succeed, which shows the failed start left
		// nothing registered under "endpoint" and kept the port free.
		mService.start("endpoint", lPort, "localhost", null);
	}

	@Test
	void takenPortFailsWithTheCause() throws Exception {
		try (ServerSocket lTaken = new ServerSocket(0)) {
			WBEMException lFailed = assertThrows(WBEMException.class,
					() -> mService.start("endpoint", lTaken.getLocalPort(), "localhost", null));
			assertEquals(WBEMException.CIM_ERR_FAILED, lFailed.getID());
			// The message carries the bind error's text, so the cause of the failure is kept.
			assertTrue(lFailed.getMessage().contains("Address already in use"));
		}
	}
}
