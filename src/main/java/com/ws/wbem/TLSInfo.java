package com.ws.wbem;

/**
 * The TLS settings of a secure protocol endpoint.
 */
public class TLSInfo {

	/** Whether clients must present a certificate. */
	public boolean authReq;
	public String keystoreFile;
	public String keystorePassword;
	public String truststoreFile;
	/** The enabled cipher suites; null for the JVM's defaults. */
	public String[] ciphers;
}
