package com.ws.wbem.server.adapters.coma.common;

import static com.ws.wbem.server.adapters.coma.common.Instances.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ws.wbem.jserver.WBEMServer;

import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The e-mail indication handler joined as the example joins it, GreenMail as the SMTP server.
 */
class EMailIndicationHandlerTest {

	private final GreenMail mGreenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	private final WBEMServer mServer = new WBEMServer();
	private final EMailIndicationHandler mHandler = new EMailIndicationHandler();
	private CIMInstance mAdapter;
	private CIMInstance mListener;
	private CIMInstance mSubscription;

	@BeforeEach
	void setUp() {
		mGreenMail.start();
		mAdapter = create(mServer, "WS_EMailIndicationHandlerAdapter", key("Name", "EMailIndicationHandler"));
		mServer.register("WS_EMailIndicationHandlerSettingData", new EMailIndicationHandlerSettingDataProvider());
		mServer.register("WS_EMailIndicationHandlerSettingDataSetting", new EMailIndicationHandlerSettingDataSettingProvider());
		mListener = create(mServer, "CIM_ListenerDestination", key("Name", "Listener"),
				string("Destination", "ops@one.example, admin@two.example"));
		mSubscription = create(mServer, "CIM_IndicationSubscription",
				new CIMProperty<Object>("Handler", null, mListener.getObjectPath(), true), uint16("SubscriptionState", 2));
		mHandler.initialize(mServer);
	}

	@AfterEach
	void tearDown() {
		mHandler.stop();
		mHandler.shutdown();
		mGreenMail.stop();
	}

	private void settings(int pPort, CIMProperty<?>... pMore) {
		CIMProperty<?>[] lProperties = { string("smtpHost", "127.0.0.1"), string("smtpPort", String.valueOf(pPort)),
				string("emailFrom", "cimserver@localhost"), string("emailSubject", "CIM indication") };
		create(mServer, "WS_EMailIndicationHandlerSettingData", key("InstanceID", "WS:EMail"),
				java.util.stream.Stream.concat(java.util.Arrays.stream(lProperties), java.util.Arrays.stream(pMore))
						.toArray(CIMProperty<?>[]::new));
	}

	private static CIMInstance indication(String pDescription) {
		return new CIMInstance(path("CIM_AlertIndication"), new CIMProperty<?>[] { string("Description", pDescription) });
	}

	@Test
	void deliversEachIndicationToEveryAddressInOrder() throws Exception {
		settings(mGreenMail.getSmtp().getPort());
		mHandler.start(mAdapter);
		mHandler.deliverEvent(indication("disk full"), mListener, mSubscription);
		mHandler.deliverEvent(indication("disk cleared"), mListener, mSubscription);

		assertTrue(mGreenMail.waitForIncomingEmail(10000, 2));
		for (String lAddress : new String[] { "ops@one.example", "admin@two.example" }) {
			List<StoredMessage> lInbox = mGreenMail.getManagers().getImapHostManager()
					.getInbox(mGreenMail.getUserManager().getUserByEmail(lAddress)).getMessages();
			assertEquals(2, lInbox.size());
			MimeMessage lFirst = lInbox.get(0).getMimeMessage();
			assertEquals("cimserver@localhost", lFirst.getFrom()[0].toString());
			assertEquals("CIM indication", lFirst.getSubject());
			assertTrue(GreenMailUtil.getBody(lFirst).contains("Description = \"disk full\";"));
			assertTrue(GreenMailUtil.getBody(lInbox.get(1).getMimeMessage()).contains("Description = \"disk cleared\";"));
		}
	}
}
