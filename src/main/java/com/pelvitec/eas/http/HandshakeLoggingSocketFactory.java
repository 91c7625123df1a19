/*
 * Wraps another layered socket factory and passes every call through, attaching one shared
 * handshake listener to each SSL socket that the two createSocket methods return. Each instance
 * takes a numeric id from a static counter, so log lines from separate factories, such as those
 * for the https and httpts schemes, can be told apart.
 */
package com.pelvitec.eas.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

import com.pelvitec.activesync.logging.Logger2;

public class HandshakeLoggingSocketFactory implements LayeredSocketFactory
{
	private static int instanceCounter = 1;
    /**
     * The first instance gets id 1 and the next gets 2.
     */
    int instanceId = instanceCounter++;
    int handshakeCount = 1;
    
    /**
     * Built in a field initializer with this, so the listener reads log, instanceId and
     * handshakeCount from this factory.
     */
    private final HandshakeCompletedListener handshakeListener = new HandshakeLogger(this);

	Logger2 log;
    private LayeredSocketFactory delegate;
	
	public HandshakeLoggingSocketFactory(Logger2 log, LayeredSocketFactory delegate)
	{
		super();
		this.log = log;
		this.delegate = delegate;
	}
	
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		return delegate.connectSocket(socket, host, port, localAddress, localPort, params);
	}
	
	public Socket createSocket() throws IOException
	{
		// The delegate must produce SSL sockets; a plain socket makes this cast throw
		// ClassCastException.
		SSLSocket result = (SSLSocket) delegate.createSocket();
	    result.addHandshakeCompletedListener(handshakeListener);
	    return result;
	}
	
	public boolean isSecure(Socket socket)
	{
		return delegate.isSecure(socket);
	}
	
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket result = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
	    result.addHandshakeCompletedListener(handshakeListener);
	    return result;
	}
}
