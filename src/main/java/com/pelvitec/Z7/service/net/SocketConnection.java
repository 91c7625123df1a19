package com.pelvitec.Z7.service.net;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.BufferedOutput;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Owns one TCP connection to host:port and its data streams. connect and disconnect are
 * synchronized; the fields are volatile and each check reads them once into a local.
 */
public class SocketConnection {

    /**
     * Host name or network address.
     */
    private String host;

    private int port;

    private volatile Socket socket;

    private volatile DataInputStream input;

    private volatile DataOutputStream output;

    /** Build number, for diagnostics */
    private final String buildNumber;

    public SocketConnection( String host, int port, String buildNumber )
    {
        this.host = host;
        this.port = port;
        this.buildNumber = buildNumber;
    }

    public DataOutputStream getOutput()
    {
        return output;
    }

    public DataInputStream getInput()
    {
        return input;
    }

    public boolean isClosed()
    {
        // A connection that was never opened, or has been disconnected, counts as closed.
        Socket s = this.socket;
        return s == null ? true : s.isClosed();
    }

    // The socket is not necessarily closed, but can be already closed
    // by the remote end.
    public boolean isUnusable()
    {
    	// Also true once either direction is shut down, which disconnect does before it closes the
    	// socket.
    	Socket s = this.socket;
    	return (s == null) ? true : (s.isClosed() ||
    				s.isInputShutdown() ||
    				s.isOutputShutdown());
    }
    // This needs to be thread safe, because the socket can be set
    // to null while the connector threads try to read input as before
    // closing they setShutdownInput and Output on the socket. And
    // this can happen in between the check and operation.
    public synchronized void disconnect()
    {
        // shutdown the input and output streams
        if ( this.socket != null )
        {
            try {
                // Shutting down input first means later reads on this socket see end of stream
                // rather than data.
                this.socket.shutdownInput();
            } catch (IOException e) {
                // just ignore
            }
        }
        if ( this.socket != null )
        {
            try {
                this.socket.shutdownOutput();
            } catch (IOException e) {
                // just ignore
            }
        }
        // now, close the socket
        if ( this.socket != null )
        {
            try {
                // Closing a Socket also closes the streams it handed out, so the stream closes
                // below can only fail and be ignored.
                this.socket.close();
            } catch (IOException e) {
                // just ignore
            }
        }

        // now close the input stream
        if ( this.input != null )
        {
            try {
                this.input.close();
            } catch (IOException e) {
                // just ignore
            }
        }
        // close the output stream
        if ( this.output != null )
        {
            try {
                this.output.close();
            } catch (IOException e) {
                // just ignore
            }
        }
        // now finally release the references.
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    public void setAddress(String address)
    {
        // Expects "host:port", e.g. "host:8080" gives host "host" and port 8080. Tokens after a
        // second colon are ignored. A non-numeric port throws NumberFormatException. The new
        // address is used by the next connect.
        if (address != null && address.contains(":"))
        {
            StringTokenizer st = new StringTokenizer(address, ":", false);
            host = st.nextToken();
            port = Integer.parseInt(st.nextToken());
        }
        else
            throw new IllegalArgumentException("address can't be " + address);
    }

    /**
     * Returns false instead of throwing on any failure. A socket still held from before is closed
     * first, so calling connect again reconnects.
     */
    public synchronized boolean connect()
    {
        boolean result = true;
        if ( this.socket != null )
        {
            Z7Logger.warning("Z7SocketConnection", "socket is not closed." + this.socket );
            try {
                this.socket.close();
            } catch (Exception e) {
                Z7Logger.warning("Z7SocketConnection", e.getMessage(), e);
            }
        }
        if (this.input != null)
        {
            try {
                this.input.close();
            } catch (Exception e) {
                // just ignore
            }
        }
        try
        {
            InetSocketAddress ia = new InetSocketAddress(this.host, this.port);
            Z7Logger.info("Z7SocketConnection", "openConnection:"+ia + " unresolved:"+ia.isUnresolved() +
                    " Build No. " + this.buildNumber);
            this.socket = new Socket();
            // With linger on and a timeout of 1, close waits up to one second for unsent data.
            this.socket.setSoLinger(true, 1);
            // Connect timeout is 10000 ms, i.e. 10 seconds.
            this.socket.connect(ia, 10000);

            this.input = new DataInputStream( this.socket.getInputStream() );
            // Writes pass through BufferedOutput with size 512 before reaching the socket.
            this.output = new DataOutputStream(new BufferedOutput(this.socket.getOutputStream(), 512));
            this.socket.setKeepAlive(false);
            // make sure we disable nagle
            this.socket.setTcpNoDelay(true);
            // 32 * 1024 = 32768 bytes for both the receive and send buffers.
            this.socket.setReceiveBufferSize(32 * 1024);
            this.socket.setSendBufferSize(32 * 1024);
            // log the socket options
            logSocketOptions();
        }
        catch (Exception e)
        {
            // The failed Socket stays in the field until the next connect or disconnect closes it.
            Z7Logger.severe("Z7SocketConnection", "Socket:" + this.socket + "," + e);
            result = false;
        }
        return result;
    }

    /**
     * Does nothing without a socket. Any error is only printed, never passed to the caller.
     */
    void logSocketOptions() {
        if ( this.socket == null )
        {
            return;
        }
        try {
            Z7Logger.info("Z7SocketConnection", "KEEPALIVE " + this.socket.getKeepAlive());
            Z7Logger.info("Z7SocketConnection", "LINGER " + this.socket.getSoLinger());
            Z7Logger.info("Z7SocketConnection", "SNDBUF " + this.socket.getSendBufferSize());
            Z7Logger.info("Z7SocketConnection", "RCVBUF " + this.socket.getReceiveBufferSize());
            Z7Logger.info("Z7SocketConnection", "SOTIMEOUT " + this.socket.getSoTimeout());
            Z7Logger.info("Z7SocketConnection", "NODELAY " + this.socket.getTcpNoDelay());
            Z7Logger.info("Z7SocketConnection", "------------------- X ----------------\n");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
