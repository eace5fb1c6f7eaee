/*
 * The start: does the host's part for the server package, and no more. It loads a WBEMServer with
 * an e-mail indication handler adapter, its setting data and the indication service, registers
 * the two e-mail providers, starts an EMailIndicationHandler and delivers one indication to the
 * addresses given on the command line. Then it starts an HTTP protocol endpoint whose handler
 * traces each request and answers it. After example.runSeconds it stops both and ends.
 *
 * Settings (system properties): example.smtpHost (localhost), example.smtpPort (3025),
 * example.httpPort (5988), example.runSeconds (30).
 */
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.server.adapters.coma.common.EMailIndicationHandler;
import com.ws.wbem.server.adapters.coma.common.EMailIndicationHandlerSettingDataProvider;
import com.ws.wbem.server.adapters.coma.common.EMailIndicationHandlerSettingDataSettingProvider;
import com.ws.wbem.server.adapters.coma.common.HTTPProtocolService;
import com.ws.wbem.server.adapters.coma.common.TraceDocument;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.wbemservices.wbem.client.adapter.http.transport.HttpServerRequestHandler;

/**
 * Holds only static helpers and one nested endpoint class; main runs every step once, in order, on
 * the calling thread.
 */
public class Example {

	/**
	 * Used for every instance created here and for the indication's path; it equals
	 * JServerProperties' interop namespace when jserver.interopNamespace is unset.
	 */
	private static final String NAMESPACE = "interop";
	/**
	 * Passed to both start and stop, so stop ends the endpoint that start opened under this name.
	 */
	private static final String ENDPOINT_NAME = "CIM-XML-HTTP";

	public static void main(String[] pArgs) throws Exception {
		// With no address there is nothing to mail to, so the program exits with status 2 before
		// loading anything.
		if (0 == pArgs.length) {
			System.err.println("Usage: Example <address>[,<address>...]");
			System.exit(2);
		}
		// The addresses become one Destination value: arguments "a@x" and "b@y" give "a@x, b@y".
		String lDestination = String.join(", ", pArgs);
		// The host's logging: the server's logger shows traces too.
		Logger lLogger = Logger.getLogger("com.ws.wbem.jserver");
		ConsoleHandler lConsole = new ConsoleHandler();
		// Both the handler and the logger must be at FINE: left at either one's default level,
		// FINE traces would be filtered out.
		lConsole.setLevel(Level.FINE);
		lLogger.setLevel(Level.FINE);
		lLogger.addHandler(lConsole);
		// Without this, records would also reach the root logger's console handler, and INFO and
		// above would print twice.
		lLogger.setUseParentHandlers(false);

		WBEMServer lServer = new WBEMServer();
		// The adapter is the ManagedElement end of the setting association, and the instance that
		// the handler's start takes.
		CIMInstance lAdapter = create(lServer, "WS_EMailIndicationHandlerAdapter", string("Name", "EMailIndicationHandler", true));
		// Host and port are stored as strings; InstanceID is the only key.
		create(lServer, "WS_EMailIndicationHandlerSettingData", string("InstanceID", "WS:EMailIndicationHandler", true),
				string("smtpHost", System.getProperty("example.smtpHost", "localhost"), false),
				string("smtpPort", System.getProperty("example.smtpPort", "3025"), false),
				string("emailFrom", "cimserver@localhost", false),
				string("emailSubject", "CIM indication", false));
		// Loaded before the handler starts. 2592000 s for SubscriptionRemovalTimeInterval is 30
		// days.
		create(lServer, "CIM_IndicationService", string("Name", "IndicationService", true),
				new CIMProperty<UnsignedInteger16>("DeliveryRetryAttempts", CIMDataType.UINT16_T, new UnsignedInteger16(3), false),
				new CIMProperty<UnsignedInteger32>("DeliveryRetryInterval", CIMDataType.UINT32_T, new UnsignedInteger32(5), false),
				new CIMProperty<UnsignedInteger16>("SubscriptionRemovalAction", CIMDataType.UINT16_T, new UnsignedInteger16(2), false),
				new CIMProperty<UnsignedInteger32>("SubscriptionRemovalTimeInterval", CIMDataType.UINT32_T, new UnsignedInteger32(2592000), false));
		// Registered before the association query and before start, both of which go through these
		// providers.
		lServer.register("WS_EMailIndicationHandlerSettingData", new EMailIndicationHandlerSettingDataProvider());
		lServer.register("WS_EMailIndicationHandlerSettingDataSetting", new EMailIndicationHandlerSettingDataSettingProvider());
		System.out.println("Loaded the server with " + lAdapter.getObjectPath() + ", its setting data and the indication service");

		// Asks for the SettingData ends of the setting association whose ManagedElement is the
		// adapter; a null property list returns all properties.
		Iterator<CIMInstance> lSettings = lServer.associatorInstances(lAdapter.getObjectPath(),
				"WS_EMailIndicationHandlerSettingDataSetting", "WS_EMailIndicationHandlerSettingData", "ManagedElement",
				"SettingData", null);
		while (lSettings.hasNext()) {
			System.out.println("Associated setting data, as a client sees it:\n" + lSettings.next());
		}

		// initialize must come before start, which takes the adapter instance.
		EMailIndicationHandler lHandler = new EMailIndicationHandler();
		lHandler.initialize(lServer);
		lHandler.start(lAdapter);
		System.out.println("Started the e-mail indication handler");

		// The subscription's Handler key holds the listener's path, linking the two.
		CIMInstance lListener = create(lServer, "CIM_ListenerDestination", string("Name", "EMailListener", true),
				string("Destination", lDestination, false));
		CIMInstance lSubscription = create(lServer, "CIM_IndicationSubscription",
				new CIMProperty<CIMObjectPath>("Handler", null, lListener.getObjectPath(), true),
				new CIMProperty<UnsignedInteger16>("SubscriptionState", CIMDataType.UINT16_T, new UnsignedInteger16(2), false));
		// The indication is built in memory only and never stored in the repository.
		CIMInstance lIndication = new CIMInstance(new CIMObjectPath(null, null, null, NAMESPACE, "CIM_AlertIndication", null),
				new CIMProperty<?>[] { string("Description", "Example alert from the e-mail indication handler", false),
						new CIMProperty<UnsignedInteger16>("PerceivedSeverity", CIMDataType.UINT16_T, new UnsignedInteger16(2), false) });
		// deliverEvent queues the indication, so the message below is printed before the mail is
		// necessarily sent.
		lHandler.deliverEvent(lIndication, lListener, lSubscription);
		System.out.println("Delivered an indication to " + lDestination);

		// Integer.getInteger falls back to 5988 when the property is unset or is not a number.
		int lPort = Integer.getInteger("example.httpPort", 5988);
		ExampleHTTPService lService = new ExampleHTTPService();
		// The server serves as both the WBEMServer and the provider handle.
		lService.initialize(lServer, lServer);
		// Bound to localhost; a null TLSInfo leaves the endpoint without TLS.
		lService.start(ENDPOINT_NAME, lPort, "localhost", null);
		System.out.println("Serving http://localhost:" + lPort + "/");

		int lSeconds = Integer.getInteger("example.runSeconds", 30);
		System.out.println("Running for " + lSeconds + " s");
		// Multiplied as a long: in int milliseconds, any value above 2147483 seconds would
		// overflow.
		Thread.sleep(lSeconds * 1000L);

		// The endpoint stops first. The handler then refuses new indications with stop, and
		// shutdown ends its background tasks.
		lService.stop(ENDPOINT_NAME);
		System.out.println("Stopped the HTTP endpoint");
		lHandler.stop();
		lHandler.shutdown();
		System.out.println("Stopped and shut down the e-mail indication handler");
	}

	private static CIMProperty<String> string(String pName, String pValue, boolean pKey) {
		return new CIMProperty<String>(pName, CIMDataType.STRING_T, pValue, pKey);
	}

	/** Loads an instance with one key into the server's repository. */
	private static CIMInstance create(WBEMServer pServer, String pClassName, CIMProperty<?> pKey,
			CIMProperty<?>... pProperties) {
		// copyOf leaves one extra null slot at the end, and the next line fills it with the key,
		// so the key is both the path's only key and the last property.
		CIMProperty<?>[] lProperties = Arrays.copyOf(pProperties, pProperties.length + 1);
		lProperties[pProperties.length] = pKey;
		CIMInstance lInstance = new CIMInstance(
				new CIMObjectPath(null, null, null, NAMESPACE, pClassName, new CIMProperty<?>[] { pKey }), lProperties);
		pServer.createInstance(lInstance);
		return lInstance;
	}

	/** An endpoint whose handler traces each XML request and answers it with what it received. */
	private static class ExampleHTTPService extends HTTPProtocolService {

		ExampleHTTPService() throws Exception {
			super("CIM-XML");
		}

		/**
		 * The returned handler keeps the scheme, address and port it was made with and uses them
		 * in every answer.
		 */
		protected HttpServerRequestHandler getRequestHandler(WBEMServer pServer, String pIPAddr,
				String pProtocol, final String pScheme, final int pPort) {
			return pRequest -> {
				// A new factory and builder on each request, so concurrent requests never share a
				// builder.
				DocumentBuilder lBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				// A body that isn't XML makes parse fail before anything is traced or written.
				Document lRequest = lBuilder.parse(pRequest.getInputStream());
				TraceDocument.trace(lRequest, pRequest, TraceDocument.HeaderType.in, mLogger);
				Document lAnswer = lBuilder.newDocument();
				Element lReceived = lAnswer.createElement("RECEIVED");
				lReceived.setAttribute("ELEMENT", lRequest.getDocumentElement().getTagName());
				lReceived.setAttribute("URL", pScheme + "://" + pIPAddr + ":" + pPort + "/");
				lAnswer.appendChild(lReceived);
				// An identity transform writes the answer to the response stream; it is traced
				// only after it has been written.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(lAnswer),
						new StreamResult(pRequest.getOutputStream()));
				TraceDocument.trace(lAnswer, pRequest, TraceDocument.HeaderType.out, mLogger);
			};
		}
	}
}
