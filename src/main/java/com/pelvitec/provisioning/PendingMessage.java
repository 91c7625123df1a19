/*
 * Tracks one pending request with its callback, correlation token and send state, and decides when
 * it times out. The timestamp set at construction or by refreshTimestamp drives isFresh, isExpired
 * and extendTimeout. markSent, together with the reliable flag, switches the expiry checks from
 * the plain timeout to the reliable timeout.
 */
package com.pelvitec.provisioning;

/**
 * Maintains a pending request. Stores callback routing information, and is used
 * to time-out requests.
 */
public class PendingMessage
{ 
    private ResponseListener callback;
    private Object token;
    private TransportAddress address;
    private short opcode;
    private boolean reliable;
    private byte priority;
    /**
     * Set by markSent and never cleared; together with reliable, it selects which timeout
     * isExpired and extendTimeout use.
     */
    private boolean sent;
    private long timestamp;
    private boolean bypass;
    
    public PendingMessage(ResponseListener callback, Object token, TransportAddress address,
    		short opcode, boolean reliable, byte priority, boolean bypass)
    {
        this.callback = callback;
        this.token = token;
        this.address = address;
        this.opcode = opcode;
        this.reliable = reliable;
        this.priority = priority;
        this.sent = false;
        this.timestamp = System.currentTimeMillis();
        this.bypass = bypass;
    }
            
    public ResponseListener getCallback()
    {
        return callback;
    }
    
    public void clearCallback()
    {
    	this.callback = null;
    }
    
    public Object getToken()
    {
        return token;
    }
    
    public TransportAddress getAddress()
    {
        return address;
    }
    
    public short getOpcode()
    {
        return opcode;
    }
            
    public boolean isReliable()
    {
        return reliable;
    }
    
    public boolean isBypass()
    {
    	return bypass;
    }
    public byte getPriority()
    {
        return priority;
    }
    
    public void markSent()
    {
        sent = true;
    }
    
    /**
     * Has the timestamp been set within the last 500 ms
     */
    public boolean isFresh()
    {
        return (System.currentTimeMillis() - timestamp < 500); 
    }
    
    public void refreshTimestamp()
    {
        timestamp = System.currentTimeMillis();
    }
    
    /**
     * The reliable timeout applies only when the message is both reliable and sent; otherwise the
     * plain timeout is used, and a chosen value of 0 means the message never expires.
     */
    public boolean isExpired(long timeout, long reliableTimeout)
    {
    	// If the message is reliable and was sent, use the reliable timeout
		if (!reliable || !sent) 
			reliableTimeout = timeout;
	
        if (reliableTimeout == 0) return false;
        
        return (System.currentTimeMillis() - timestamp) > reliableTimeout;
    }
    
    public void extendTimeout(long timeout, long reliableTimeout)
    {
		// If the message is reliable and was sent, use the reliable timeout
		if (!reliable || !sent) 
			reliableTimeout = timeout;
	
        if (reliableTimeout == 0) return;

        long now = System.currentTimeMillis();
    
        long elapsed = now - timestamp;
        // A message whose chosen timeout has already elapsed keeps its timestamp unchanged.
        if (elapsed < reliableTimeout)
        {
        	// Moves the timestamp back by half the remaining time, which halves what remains. For
        	// example, with a 10000 ms timeout and 4000 ms elapsed, 6000 ms remain; the timestamp
        	// shifts back 3000 ms, leaving 3000 ms.
        	long newTimestamp = timestamp - (reliableTimeout - elapsed)/2;
        	timestamp = newTimestamp;
        }
    }
}
