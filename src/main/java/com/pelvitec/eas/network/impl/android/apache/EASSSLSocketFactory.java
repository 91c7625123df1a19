package com.pelvitec.eas.network.impl.android.apache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class represents a factory for creating an {@link SSLSocket} from a
 * supplied socket factory.
 */
public class EASSSLSocketFactory implements LayeredSocketFactory {

  /**
   * The underlying factory for secure sockets.
   */
  private final SSLSocketFactory mSocketFactory;
  
  /**
   * Hostname verifier. Initialized with browser-compatible setting by default.
   */
  private X509HostnameVerifier mHostnameVerifier = BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

  public static final X509HostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();
  
  /**
   * Host name resolver to be used.
   */
  private final HostNameResolver mNameResolver = null;

  /**
   * Constructor.
   * @param socketFactory the underlying factory for secure sockets.
   */
  protected EASSSLSocketFactory(SSLSocketFactory socketFactory) {
    super();
    this.mSocketFactory = socketFactory;
  }

  /**
   * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
   */
  @Override
  public Socket createSocket() throws IOException {
    return mSocketFactory.createSocket();
  }

  /**
   * @see LayeredSocketFactory#createSocket(Socket, String, int, boolean)
   */
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
    final SSLSocket sslSocket = (SSLSocket) mSocketFactory.createSocket(socket, host, port, autoClose);
    mHostnameVerifier.verify(host, sslSocket);
    return sslSocket;
  }

  /**
   * @see LayeredSocketFactory#isSecure(Socket)
   */
  @Override
  public boolean isSecure(Socket socket) throws IllegalArgumentException {
    checkArgumentState(socket, "Socket is null.");
    checkArgumentState(!(socket instanceof SSLSocket), "Socket is not created by this factory.");
    checkArgumentState(socket.isClosed(), "Socket is closed.");

    return true;
  }

  /**
   * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(Socket,
   *      String, int, InetAddress, int, HttpParams)
   */
  @Override
  public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
      throws IOException {
    checkArgumentState(host, "Target host may not be null.");
    checkArgumentState(params, "Parameters may not be null.");
    final SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
    if ((localAddress != null) || (localPort > 0)) {
      // we need to bind explicitly.
      if (localPort < 0) {
        // use ephemeral default.
        localPort = 0;
      }

      sslsock.bind(new InetSocketAddress(localAddress, localPort));
    }
    final InetSocketAddress remoteAddress;
    if (mNameResolver != null) {
      remoteAddress = new InetSocketAddress(mNameResolver.resolve(host), port);
    } else {
      remoteAddress = new InetSocketAddress(host, port);
    }
    sslsock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
    sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
    mHostnameVerifier.verify(host, sslsock);
    return sslsock;
  }

  /**
   * Sets a custom hostname verifier if required.
   * 
   * @param hostnameVerifier the hostname verifier.
   */
  public void setHostnameVerifier(final X509HostnameVerifier hostnameVerifier){
    checkArgumentState(hostnameVerifier, "Hostname verifier is null");
    this.mHostnameVerifier = hostnameVerifier;
  }
  
  /**
   * Checks if passed object is null and thrown an exception with specified 
   * message.
   * 
   * @throws IllegalArgumentException if condition is true, otherwise nothing.
   * 
   * @see #checkArgumentState(boolean, String)
   */
  private void checkArgumentState(final Object obj, final String errorMsg) throws IllegalArgumentException {
    checkArgumentState((obj == null),errorMsg);
  }

  /**
   * Checks if specified condition is true and thrown an exception with specified 
   * message.
   * 
   * @throws IllegalArgumentException if condition is true, otherwise nothing.
   * 
   * @see #checkArgumentState(Object, String)
   */
  private void checkArgumentState(final boolean condition, final String errorMsg) throws IllegalArgumentException {
    if (condition) {
      throw new IllegalArgumentException(errorMsg);
    }
  }
}
