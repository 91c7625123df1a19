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
    int instanceId = instanceCounter++;
    int handshakeCount = 1;
    
    private final HandshakeCompletedListener handshakeListener = new HandshakeLogger(this);

	Logger2 log;
    private LayeredSocketFactory delegate;
	
	public HandshakeLoggingSocketFactory(Logger2 paramLogger, LayeredSocketFactory delegate)
	{
		super();
		this.log = paramLogger;
		this.delegate = delegate;
	}
	
	public Socket connectSocket(Socket paramSocket, String paramString, int paramInt1, InetAddress paramInetAddress, int paramInt2, HttpParams paramHttpParams) throws IOException
	{
		return delegate.connectSocket(paramSocket, paramString, paramInt1, paramInetAddress, paramInt2, paramHttpParams);
	}
	
	public Socket createSocket() throws IOException
	{
		SSLSocket result = (SSLSocket) delegate.createSocket();
	    result.addHandshakeCompletedListener(handshakeListener);
	    return result;
	}
	
	public boolean isSecure(Socket paramSocket)
	{
		return delegate.isSecure(paramSocket);
	}
	
	public Socket createSocket(Socket paramSocket, String paramString, int paramInt, boolean paramBoolean) throws IOException
	{
		SSLSocket result = (SSLSocket) delegate.createSocket(paramSocket, paramString, paramInt, paramBoolean);
	    result.addHandshakeCompletedListener(handshakeListener);
	    return result;
	}
}
