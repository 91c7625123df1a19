/*
 * Layered socket factory that keeps the parent's connect and verify steps but uses a hostname
 * verifier that accepts any host name.
 */
package com.pelvitec.eas.http;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class AllowAllSslSocketFactory extends VerifyingSslSocketFactory
{
	
	public static final X509HostnameVerifier ALLOW_ALL_VERIFIER = new AllowAllHostnameVerifier();
	
	public AllowAllSslSocketFactory(SSLSocketFactory factory)
	{
		super(factory);
		// Replaces the browser-compatible default verifier set by the parent class.
		setHostnameVerifier(ALLOW_ALL_VERIFIER);
	}
}
