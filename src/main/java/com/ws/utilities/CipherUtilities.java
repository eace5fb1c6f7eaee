package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.wbem.WBEMException;

/**
 * The JVM's cipher suites for server sockets.
 */
public class CipherUtilities {

	private static SSLServerSocketFactory getServerSocketFactory() throws WBEMException {
		try {
			return SSLContext.getDefault().getServerSocketFactory();
		}
		catch (NoSuchAlgorithmException e) {
			WBEMException lException = new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot get the JVM's cipher suites");
			lException.initCause(e);
			throw lException;
		}
	}

	/**
	 * @return every cipher suite the JVM supports for server sockets
	 */
	public static String[] getSupportedJavaCiphers() throws WBEMException {
		return getServerSocketFactory().getSupportedCipherSuites();
	}

	/**
	 * @return the cipher suites the JVM enables on server sockets by default
	 */
	public static String[] getDefaultJavaCiphers() throws WBEMException {
		return getServerSocketFactory().getDefaultCipherSuites();
	}

	/**
	 * @return null when aCiphers is null or every name in it is supported, else the unsupported
	 *         names, comma-separated
	 */
	public static String validateCiphers(String[] aCiphers) throws WBEMException {
		if (null == aCiphers) {
			return null;
		}
		List<String> lSupported = Arrays.asList(getSupportedJavaCiphers());
		List<String> lInvalid = new ArrayList<String>();
		for (String lCipher : aCiphers) {
			if (!lSupported.contains(lCipher)) {
				lInvalid.add(lCipher);
			}
		}
		return lInvalid.isEmpty() ? null : String.join(",", lInvalid);
	}
}
