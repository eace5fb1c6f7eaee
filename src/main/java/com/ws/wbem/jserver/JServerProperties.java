package com.ws.wbem.jserver;

/**
 * Server settings, read from system properties.
 */
public class JServerProperties {

	/**
	 * @return the interop namespace: jserver.interopNamespace, by default "interop"
	 */
	public static String getInteropNamespace() {
		return System.getProperty("jserver.interopNamespace", "interop");
	}

	/**
	 * @return the file that protocol endpoints append their ports to: jserver.omcaPropertiesFile,
	 *         or null when unset
	 */
	public static String getOMCAPropertiesFile() {
		return System.getProperty("jserver.omcaPropertiesFile");
	}
}
