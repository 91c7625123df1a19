/*
 * Certificate checker whose two check methods return without throwing for any chain; it returns
 * null for the accepted issuers.
 */
package com.pelvitec.eas.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager
{
	public X509Certificate[] getAcceptedIssuers() { return null; }
	
	public void checkClientTrusted(X509Certificate[] certs, String authType) {}
	public void checkServerTrusted(X509Certificate[] certs, String authType) {}
}
