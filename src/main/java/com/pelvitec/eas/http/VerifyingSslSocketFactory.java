/*
 * Layered SSL socket factory over a JDK SSLSocketFactory that checks the server host name against
 * the peer certificate after connecting or layering. connectSocket creates an SSLSocket or reuses
 * the one passed in, binds it when a local address or port is given, and connects with the
 * connection timeout from the parameters. It then applies the read timeout and runs the verifier,
 * closing the socket if verification throws. The verifier starts as browser-compatible matching
 * and can be replaced through setHostnameVerifier.
 */
package com.pelvitec.eas.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VerifyingSslSocketFactory implements LayeredSocketFactory
{

	public static final X509HostnameVerifier BROWSER_COMPAT_VERIFIER = new BrowserCompatHostnameVerifier();
	
    private final  HostNameResolver hostNameResolver = null;
    private X509HostnameVerifier hostnameVerifier = BROWSER_COMPAT_VERIFIER;    
    private final SSLSocketFactory sslSocketFactory;
    
	protected VerifyingSslSocketFactory(SSLSocketFactory factory)
	{
		this.sslSocketFactory = factory;
	}


	public Socket createSocket() throws IOException
	{
		return sslSocketFactory.createSocket();
	}

	public Socket connectSocket(Socket socket, String remoteHost, int remotePort, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException
	{

		// A null host or null params is rejected with IllegalArgumentException before any socket
		// is made.
		checkNotNull(remoteHost, "Target host may not be null.");
		checkNotNull(params, "Parameters may not be null.");

		SSLSocket locSocket;
		// A socket passed in must be an SSLSocket, because it is cast here.
		if (socket != null)
		{
			locSocket = (SSLSocket) socket;
		}
		else
		{
			locSocket = (SSLSocket) createSocket();
		}

		// Binds only for a non-null address or a positive port; for example, an address with port
		// -1 binds to port 0, which means any free port.
		if ((localAddress != null) || (localPort > 0))
		{
			if (localPort < 0)
			{
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			locSocket.bind(isa);
		}

		InetSocketAddress remoteInetSocketAddress;
		if (hostNameResolver != null)
		{
			remoteInetSocketAddress = new InetSocketAddress(hostNameResolver.resolve(remoteHost), remotePort);
		}
		else
		{
			remoteInetSocketAddress = new InetSocketAddress(remoteHost, remotePort);
		}

		// Socket.connect treats a timeout of 0 as no limit.
		int timeout = HttpConnectionParams.getConnectionTimeout(params);

		locSocket.connect(remoteInetSocketAddress, timeout);

		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		locSocket.setSoTimeout(soTimeout);

		try
		{
			// If verification throws, the socket is closed, any error from close is ignored, and
			// the original IOException is rethrown.
			hostnameVerifier.verify(remoteHost, locSocket);
		}
		catch (IOException e)
		{
			try
			{
				locSocket.close();
			}
			catch (Exception ignored)
			{
			}
			throw e;
		}

		return locSocket;
	}

	public boolean isSecure(Socket socket)
	{
		checkNotNull(socket, "Socket is null.");

		// A socket that is not an SSLSocket, or one that is closed, raises
		// IllegalArgumentException; any other socket gives true.
		checkCondition(!(socket instanceof SSLSocket), "Socket is not created by this factory.");

		checkCondition(socket.isClosed(), "Socket is closed.");

		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
		// Sockets layered over an existing connection are checked with the same verifier.
		hostnameVerifier.verify(host, sslSocket);
		return sslSocket;
	}

	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		// Rejecting null keeps hostnameVerifier non-null.
		checkNotNull(hostnameVerifier, "Hostname verifier is null");
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Throws when the expression is true, so callers pass the failing condition, not the
	 * requirement.
	 */
	private void checkCondition(boolean expression, String message)
	{
		if (expression)
		{
			throw new IllegalArgumentException(message);
		}
	}

	private void checkNotNull(Object object, String message)
	{
		checkCondition(object == null, message);
	}
}
