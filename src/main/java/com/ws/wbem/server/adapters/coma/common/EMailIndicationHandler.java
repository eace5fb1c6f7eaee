/*
 * Sends each CIM indication as a plain-text email over SMTP. start runs the base start and then
 * initSession, which follows the WS_EMailIndicationHandlerSettingDataSetting association from this
 * handler's instance to its setting data. From that data it reads the host, protocol, port,
 * credentials, sender and subject, and builds a mail Session. If that fails, the handler is
 * stopped at once. deliverIndication later reads mSession, mMsgFrom and mMsgSubject, so a
 * successful start must come before any delivery.
 */
package com.ws.wbem.server.adapters.coma.common;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class EMailIndicationHandler extends IndicationHandler 
{
	private static final String CPN_MANAGEDELEMENT = "ManagedElement";
	private static final String CPN_SETTINGDATA = "SettingData";
	private static final String CN_ELEMENTSETTINGDATA = "WS_EMailIndicationHandlerSettingDataSetting";
	private static final String CN_SETTINGDATA = "WS_EMailIndicationHandlerSettingData";
	private static final String CPN_SMTPUSERNAME = "smtpUsername";
	private static final String CPN_SMTPPASSWORD = "smtpPassword";
	private static final String CPN_PROTOCOL = "protocol";
	private static final String CPN_SMTPHOST = "smtpHost";
	private static final String CPN_SMTPPORT = "smtpPort";
	private static final String CPN_FROM     = "emailFrom";
	private static final String CPN_SUBJECT  = "emailSubject";
	private static final String DEFAULT_PORT_SMTP = "25";
	private static final String DEFAULT_PORT_SMTP_SECURE = "465";
	private static final String PROTOCOL_SMTPS = "smtps";
	private static final String PROTOCOL_TLS = "tls";
	private static final String SMTP = "SMTP";

	/**
	 * Built by initSession and used for every message, so it is only usable after a successful
	 * start.
	 */
	private Session mSession;
	/**
	 * Optional sender and subject from the setting data; when null, deliverIndication leaves that
	 * header unset.
	 */
	private String  mMsgFrom;
	private String  mMsgSubject;


	/**
	 * Method getClassName.
	 * @return String
	 */
	public String getClassName()
	{
		return "CIM_ListenerDestination";	
	}

	
	/**
	 * @see com.ws.wbem.server.adapters.coma.common.IndicationHandler#start(CIMInstance)
	 */
	public void start(CIMInstance pIndicationHandler)
	{
		super.start(pIndicationHandler);
		// A false result means no setting data, no host or a lookup error, and each of these is
		// already logged; stopping here keeps the handler from delivering without a session.
		if (!initSession())
		{
			stop();
		}
	}


	/* 
	 * @see com.ws.wbem.server.adapters.coma.common.IndicationHandler#deliverIndication(Object, CIMInstance)
	 */
	protected DeliveryStatus deliverIndication(Object pDestinationObject, CIMInstance pIndicationInstance)
	{
		 // Stays SUCCESSFUL unless building or sending throws a MessagingException; other runtime
		 // exceptions are not caught here.
		 DeliveryStatus rc = DeliveryStatus.SUCCESSFUL;

		 try
		 {
			 // Define message
			 MimeMessage lMessage = new MimeMessage(mSession);
			 if ( null != mMsgFrom )
				lMessage.setFrom(new InternetAddress(mMsgFrom));
			 // The destination string may hold several comma-separated addresses, and each becomes
			 // a TO recipient; a malformed one throws an AddressException, which is a
			 // MessagingException, so the result becomes UNSUCCESSFUL.
			 lMessage.setRecipients(Message.RecipientType.TO,
			                      InternetAddress.parse((String) pDestinationObject));
			 if ( null != mMsgSubject )
			     lMessage.setSubject(mMsgSubject);
			 // The body is just the indication's toString text.
			 lMessage.setText(pIndicationInstance.toString());

			 // Send message
			 Transport.send(lMessage);
		 }
		 catch (MessagingException mex)
		 {
			mLogger.log(Level.SEVERE,  "Caught exception when trying to deliver indication to " + SMTP + ":" + pDestinationObject, mex);
			rc = DeliveryStatus.UNSUCCESSFUL;
		 }
		return rc;
	}


	/*
	 * @see com.ws.wbem.server.adapters.coma.common.IndicationHandler#getDestinationObject(java.lang.String)
	 */
	protected Object getDestinationObject(String pDestination) 
	{
		// The destination string is returned unchanged, which is why deliverIndication can cast it
		// back to String.
		return pDestination;
	}


	/**
	 * Method initialize.
	 * @param pHandle ProviderHandle
	 * @see javax.wbem.provider.Provider#initialize(ProviderHandle)
	 */
	public void initialize(ProviderHandle pHandle)
	{
		super.initialize(pHandle);
	}

	
	/**
	 * Builds the mail session from the associated setting data.
	 * @return true if the session could be created
	 */
	private boolean initSession()
	{
	   Properties lProperties = new Properties();
	   boolean    rc  = true;
	   		try
	   		{
				// Get the setting data
				Iterator<CIMInstance> lEnum = mWBEMClient.associatorInstances(mInstIndicationHandler.getObjectPath(),
			                                                        CN_ELEMENTSETTINGDATA,
			                                                        CN_SETTINGDATA,
				                                                    CPN_MANAGEDELEMENT,
				                                                    CPN_SETTINGDATA,
				                                                    null);
				// if no setting data is found, loggging the event and exiting.
				if (lEnum.hasNext())
				{
					// Only the first associated setting data instance is used and any others are
					// ignored; its values are read from the copy fetched by path through
					// mInternalProvider.
					CIMObjectPath lSettingDataOP = lEnum.next().getObjectPath();
					CIMInstance lSettingData = mInternalProvider.getInstance(lSettingDataOP, null);
					String lHost = (String) lSettingData.getPropertyValue(CPN_SMTPHOST);
					// if smtp hostname was not provided in the listenerdestination entry, log it and exit.
					if (null != lHost) 
					{
						lProperties.put("mail.smtp.host", lHost);
						String lProtocol = (String) lSettingData.getPropertyValue(CPN_PROTOCOL);
						// equalsIgnoreCase is false for null, so a missing protocol falls through.
						// "smtps" in any case turns on SSL for the connection, "tls" turns on
						// STARTTLS, and anything else leaves plain SMTP.
						if (PROTOCOL_SMTPS.equalsIgnoreCase(lProtocol))
							lProperties.put("mail.smtp.ssl.enable", "true");
						else if (PROTOCOL_TLS.equalsIgnoreCase(lProtocol))
							lProperties.put("mail.smtp.starttls.enable", "true");
						String lPort = (String) lSettingData.getPropertyValue(CPN_SMTPPORT);
						// if the port is provided by user, use it, else the mail library's default port applies.
						if ( null != lPort )
							lProperties.put("mail.smtp.port", lPort);
						// Declared final because the anonymous Authenticator captures both; the
						// password may be null even when a username is set.
						final String lPassword = (String) lSettingData.getPropertyValue(CPN_SMTPPASSWORD);
	   					final String lUsername = (String) lSettingData.getPropertyValue(CPN_SMTPUSERNAME);
	   					mMsgFrom     = (String) lSettingData.getPropertyValue(CPN_FROM); 
	   					mMsgSubject  = (String) lSettingData.getPropertyValue(CPN_SUBJECT); 
	   					Authenticator lAuth = null;
						// If authentication information is provided, set it
						if (null != lUsername )
						{
							// Authentication is requested only when a username exists. The
							// authenticator hands back the same captured credentials each time the
							// mail library asks.
							lProperties.put("mail.smtp.auth", "true");
							lAuth = new Authenticator() 
							{
							    protected PasswordAuthentication getPasswordAuthentication() 
							    {
							        return new PasswordAuthentication(lUsername, lPassword);
							    }
							};
						}
						// getInstance builds a new session from these properties rather than the
						// shared default one, so settings from other handlers do not leak in.
						mSession = Session.getInstance(lProperties, lAuth);
					}
					else
					{
						mLogger.severe("Could not get smtp Hostname from EmailIndicationHandler instance.  Cannot start EmailIndicationHandler");
						// Returning false makes start call stop.
						rc = false;
					}
				}
				else 
				{
					mLogger.severe("Could not start EMail Indication handler because this handler could not find it's associated SettingData information");
					rc = false;
				}
	   		}
			catch (WBEMException wee)
			{
			   mLogger.log(Level.SEVERE, "Could not start EMail Indication handler because an exception was thrown when this adapter was trying to find it's associated SettingData", wee);
			   rc = false;
			}
			return rc;
	}

}
