package com.ws.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class NetworkUtils {

	/**
	 * @return this host's IP address, or the loopback address when the host name does not resolve
	 */
	public static String getLocalIPAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
