/*
 * Extends FilterTransport to track socket activity times and keepalive acknowledgement around
 * received traffic. Incoming packets, magic bytes and stream resets refresh both lastActivity and
 * lastResetTime, while keepalive responses refresh only lastActivity, so the two times can drift
 * apart. Each packet is processed under an optional wake lock and the transport is closed
 * afterwards. A RESET_SOCKET result is reported to the SendFailedListener given to setConnection,
 * and keepalive responses are passed on to an optional KeepaliveListener.
 */
package com.pelvitec.provisioning;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.SendFailedListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ActivityTransport extends FilterTransport
{
    private SendFailedListener connection;
    private long lastActivity;
    private long lastResetTime;
    private KeepaliveListener listener;
    /**
     * Set only when a keepalive response arrives while getKeepAliveTime() is 0, and cleared only
     * by clearKeepaliveAcked, so callers must clear it before waiting for the next
     * acknowledgement.
     */
    private boolean keepaliveAcked;
    private WakeLock wakeLock;
    private ActivityObserver activityObserver = null;

    /**
     * Create a new transport for operating on an existing data stream.
    */
    public ActivityTransport(DataOutputStream dos, DataInputStream dis, PropertyStore propertyStore)
    {
        super(dos, dis, propertyStore);
        // Starts both activity times at construction, so the getters report the creation time
        // until traffic arrives.
        resetActivity();
    }
    
	public void setConnection(SendFailedListener connection) 
	{
        this.connection = connection;
    }
	
	public void setWakeLock(WakeLock sc) 
	{
	    this.wakeLock = sc;
	}

    /**
     * Reset the data streams and the activity times.
     */
    @Override
    public void resetStreams(DataOutputStream dos, DataInputStream dis)
    {
        // Null streams are rejected before super.resetStreams runs, so the old streams and
        // activity times stay in place when this throws.
        if (dos == null || dis == null)
        {
        	throw new IllegalArgumentException("Socket stream must not be null");
        }

    	super.resetStreams(dos, dis);
        resetActivity();
    }

    @Override
    public final void onMagicBytes()
    {
        Z7Logger.debug("Z7TransportMultiplexerLastSocketActivity", "onMagicBytes");
        
        super.onMagicBytes();

        // Reset the activity.
        resetActivity();
    }

    @Override
    public void closeTransport()
    {
        super.closeTransport();
    }

    @Override
    public final void onKeepaliveResponse()
    {
    	Z7Logger.info("Z7TransportMultiplexerLastSocketActivity", "<--- Received Keepalive response");

        if(getKeepAliveTime() == 0)
        {
            keepaliveAcked = true;

        }

        super.onKeepaliveResponse();

        // Mark the activity.
        peekPendingPacket();
        
        // The listener is notified last, after lastActivity has been updated, so it can read
        // getLastActivity() for this response.
        if(null != listener)
        {
        	listener.onKeepalive();
        }
    }

    @Override
    public final void onPacket(PacketHeader header, DataInputStream dis)
    {
    	Result rslt = Result.OK;
    	
    	boolean needsRelease = false;
    	try
    	{
	    	// Captured before processing, so release runs in finally only if acquire returned
	    	// true at the start, even when processing throws.
	    	if (wakeLock != null)
	    	{
	    		needsRelease = wakeLock.acquire();
	    	}
	
	        Z7Logger.debug("Z7TransportMultiplexerLastSocketActivity", "onPacket");
	        
	        // Reset the activity.
	        resetActivity();
	        
	        // A fresh single-element Result array is passed on each call and is not read back
	        // here; only the returned value drives the error handling below.
	        rslt = processPacket(new Result[] { Result.OK }, header, dis);
	        
	        // The transport is closed after every packet that processes without throwing; if
	        // processPacket throws, this is skipped but the finally block still releases the wake
	        // lock.
	        closeTransport();
    	}
	    finally
	    {
	    	if (needsRelease && wakeLock != null)
	    	{
	    		wakeLock.release();
	    	}
	    }
    	
        // This check runs only when processing returned normally; among error results, only
        // RESET_SOCKET calls onSendFailed, and only when a connection has been set.
        if (Result.isError(rslt))
        {
        	Z7Logger.warning("Z7TransportMultiplexerLastSocketActivity", "There was error on processing packet...");
        	if (Result.RESET_SOCKET.equals(rslt))
        	{
        		Z7Logger.warning("Z7TransportMultiplexerLastSocketActivity", "Attempting to reset socket...");
        		if (this.connection != null)
        			this.connection.onSendFailed();
	        }
        }
    }
    
    
    
    public void setActivityObserver(ActivityObserver observer) 
    {
        this.activityObserver = observer;
    }

    public void peekPendingPacket()
    {
        // Mark the activity.
        lastActivity = System.currentTimeMillis();
    }
    
    /**
     * lastResetTime is copied from lastActivity rather than read from the clock again, so right
     * after a reset both getters return the same value.
     */
    private void resetActivity()
    {
    	peekPendingPacket();
    	lastResetTime = lastActivity;
    }

    public long getLastActivity()
    {
        return lastActivity;
    }

    public void setListener(KeepaliveListener listener)
    {
        this.listener = listener;
    }

    public long getLastResetTime()
    {
        return lastResetTime;
    }

	public boolean isKeepaliveAcked() {
		return keepaliveAcked;
	}

	
	public void clearKeepaliveAcked() {
		keepaliveAcked = false;
	}
	
	/**
	 * Delegates to sendPing with its final flag set to false. On any non-success result, a
	 * non-null callback gets onResponseWithCode with status 19, and the failed result is still
	 * returned to the caller.
	 */
	public Result sendPacket(byte opcode, TransportAddress destination,
			ResponseListener callback, Object refCon,
			boolean lightweightSocket, boolean bypass, boolean noPush) {

		Result result = super.sendPing(opcode, destination, callback, refCon,
				lightweightSocket, bypass, noPush, false);
		if (!Result.isSuccess(result)) {
			if (null != callback) {
				callback.onResponseWithCode(destination, refCon,
						(byte) 19);
			}
		}

		return result;
	}
}
