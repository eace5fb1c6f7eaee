/*
 * Runs HTTP or HTTPS listeners for a WBEM protocol endpoint, one per TCP instance name. initialize
 * must run first to store the server and client. start rejects a name that is already running,
 * then startListener checks the ciphers, picks the local address, asks the subclass for a request
 * handler and opens an HttpServerEndpoint. A listener it returns is recorded in mListenerMap, and
 * its port is appended to the properties file. stop removes a listener by name and closes it.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.ws.utilities.CipherUtilities;
import com.ws.utilities.NetworkUtils;
import com.ws.wbem.TLSInfo;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.ProtocolEndpoint;
import com.ws.wbem.jserver.WBEMServer;

import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.client.adapter.http.transport.HttpServerEndpoint;
import org.wbemservices.wbem.client.adapter.http.transport.HttpServerRequestHandler;
import org.wbemservices.wbem.client.adapter.http.transport.ServerEndpointListener;

public abstract class HTTPProtocolService implements ProtocolEndpoint
{
	protected final static String PORT = "PortNumber";
	
	protected static final String PROP_FILE  = "cimxmlcpa.properties";
	/**
	 * Static, yet each constructor assigns it the same named logger again, so all instances share
	 * one logger.
	 */
	protected static       Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	     			   
	protected final String 			mServiceName;
	protected WBEMServer 			mServer;
	protected WBEMClient 			mWBEMClient;
	/**
	 * Maps each TCP instance name to its running listener; start adds entries and stop removes
	 * them.
	 */
	private final Map<String, ServerEndpointListener> mListenerMap;
	
	public HTTPProtocolService(String pServiceName) throws Exception
	{
		mServiceName = pServiceName;
		mLogger      = Logger.getLogger("com.ws.wbem.jserver");
		mListenerMap = new ConcurrentHashMap<String, ServerEndpointListener>();
	}  	


	/**
	 * Subclasses build the handler for the chosen address, scheme and port; startListener passes
	 * mServiceName as pProtocol.
	 */
	abstract protected HttpServerRequestHandler getRequestHandler(WBEMServer pServer, String pIPAddr, String pProtocol, String pScheme, int pPort) throws Exception;
	
	public void initialize(WBEMServer server, ProviderHandle providerHandle) 
	{
		mServer = server;
		// The provider handle must really be a WBEMClient, or this cast throws ClassCastException.
		mWBEMClient = (WBEMClient) providerHandle;
		
	}
	
	
	public void start(String pTCPInstanceName, int pPort, String pIPAddr, TLSInfo pTLSInfo) throws WBEMException 
	{
	 	mLogger.info(pTCPInstanceName + " StartService Called");
		
		// Ensure that an endpoint with the same instance name is not already started.
		ServerEndpointListener lListener = mListenerMap.get(pTCPInstanceName);
		// A second start under a name already in the map fails with CIM_ERR_FAILED, so call stop
		// with that name first.
		if(null != lListener)
		{
			String lErrMsg = "Cannot start " + pTCPInstanceName + "TCPProtocolEndpoint because a " +
			"TCPProtocolEndpoint with those values is already started";
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, lErrMsg);
		}

		// The scheme is only used in log and error messages here; startListener works out its own.
		String lScheme = (null == pTLSInfo)?"http":"https";
			String lPortStr = String.valueOf(pPort);
		try
		{
			lListener = startListener(pPort, pIPAddr, pTLSInfo);
			// null means startListener refused the ciphers and logged it. start then returns
			// normally, without recording a listener or writing a port.
			if (null != lListener)
			{
				mLogger.log(Level.INFO, "{0} Protocol Endpoint now listening on {1} port {2}",
	        			new Object[]{mServiceName, lScheme, lPortStr});
				mListenerMap.put(pTCPInstanceName, lListener);
				
				// The key is httpPort for plain HTTP and httpsPort when TLS info is given.
				String prop = "httpPort";
				if(null != pTLSInfo)
				{
					prop = "httpsPort";
				}
				
				writePortValue(pPort, prop);
			}
	    }
		catch(Throwable th)
		{
			// Any Throwable, including errors from the subclass handler or the endpoint, becomes a
			// CIM_ERR_FAILED WBEMException whose message carries the service, scheme, port and the
			// original message.
			Object[] formatArgs = {mServiceName, lScheme, lPortStr, th.getMessage()};
			String lErrMsg = 
				(new MessageFormat("Caught exception when starting {0} Protocol Endpoint on {1} port {2}:\n{3}")).
				format(formatArgs);
			
			mLogger.log(Level.SEVERE, lErrMsg);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, lErrMsg);
		}
	}

	
 	protected ServerEndpointListener startListener(int pPort, String pIpAddr, TLSInfo pTLSInfo) throws Exception
 	{
 		ServerEndpointListener rc = null;
		HttpServerEndpoint		lServerEndpoint = null;
 		String  				lScheme = "http";
		
 		// if a TLS instance was specified, validate that the ciphers are valid ciphers
 		if(null != pTLSInfo )
 		{
 			// A non-null result names the ciphers that failed validation, and startListener then
 			// gives up with null.
 			String lInvalidCiphers = CipherUtilities.validateCiphers(pTLSInfo.ciphers);
 			if(null != lInvalidCiphers)
 			{
 				mLogger.severe("Could not start " + mServiceName + " protocol service " +
 								"because the SettingData instances contains the " +
 								"following invalid ciphers:" + lInvalidCiphers);
 				return null;
 			}
 			lScheme = "https";
 		}
 		// get the local IP address to listen on
 		String lLocalIP = pIpAddr;
 		// A null or empty address falls back to NetworkUtils.getLocalIPAddress.
 		if (lLocalIP == null || 0 == lLocalIP.length()) {
 			lLocalIP = NetworkUtils.getLocalIPAddress();
 		}
 		
 		// The handler is built before the endpoint, so an exception from the subclass leaves
 		// nothing listening.
 		HttpServerRequestHandler handler = getRequestHandler(mServer, lLocalIP, mServiceName, lScheme, pPort);
 		
 		// The third argument tells the endpoint whether it serves TLS.
 		lServerEndpoint = new HttpServerEndpoint(lLocalIP, pPort, (null != pTLSInfo));
 		if (null != pTLSInfo)
 		{
 			// Hands over the client-authentication flag, keystore, truststore and allowed ciphers
 			// from the TLS info.
 			rc = lServerEndpoint.listen(handler, pIpAddr, pTLSInfo.authReq, pTLSInfo.keystoreFile, pTLSInfo.keystorePassword, pTLSInfo.truststoreFile, pTLSInfo.ciphers );
 		}
 		else
 		{
 			rc = lServerEndpoint.listen(handler, pIpAddr, false, null, null, null, null);
 		}
 		
 		return rc;
 	}
 	
 	
 	protected void writePortValue(int port, String prop)
    {
        // With no properties file configured, nothing is written.
        String lPropFile = JServerProperties.getOMCAPropertiesFile();        

        if(lPropFile != null)
        {
            // The file is opened in append mode, so each successful start adds one line; for
            // example, HTTPS on port 5989 appends "httpsPort=5989". Try-with-resources closes the
            // stream.
            try (FileOutputStream lFos = new FileOutputStream(lPropFile, true))
            {   
                byte [] lBytes = null;
                try
                {
                    lBytes = (prop + "=" + port + "\n").getBytes("UTF-8");
                }
                catch(Exception lEx)
                {
                }
                
                // lBytes is null only if the UTF-8 encoding threw; this logs the same warning as a
                // write failure.
                if(lBytes == null || lBytes.length == 0)
                {
                    mLogger.warning("error writing port info to properties file for protocol:"+prop);
                }
                else
                {                	
                    lFos.write(lBytes);
                }
            }
            catch(Exception lEx)
            {
                mLogger.warning("error writing port info to properties file for protocol:"+prop);                
            }
        } 
    }
    
	public void stop(String tcpInstanceName) {
		// Removing the entry before closing lets the name be started again; an unknown name does
		// nothing.
		ServerEndpointListener lListener = mListenerMap.remove(tcpInstanceName);
		if (null != lListener) {
			lListener.close();
		}
	}	
}
