/*
 * Holds the routing and scheduling attributes of one outgoing request, plus two timestamps used
 * for expiry checks.
 */
package com.pelvitec.provisioning;

public class OutgoingRequest
{
    private TransportAddress address;
    private short opcode;
    private boolean retryable;
    private boolean urgent;
    private byte priority;
    private long sentTime;
    private long lastTryTime;
            
    public OutgoingRequest(TransportAddress address, short opcode, boolean retryable, boolean urgent, byte priority)
    {
        this.address = address;
        this.opcode = opcode;
        this.retryable = retryable;
        this.urgent = urgent;
        this.priority = priority;
        // Both timestamps start at construction. markSent later moves only sentTime, and no shown
        // method updates lastTryTime.
        this.sentTime = System.currentTimeMillis();
        this.lastTryTime = System.currentTimeMillis();
    }
    
    public TransportAddress getAddress()
    {
        return address;
    }
    
    public short getOpcode()
    {
        return opcode;
    }
    
    public boolean isRetryable()
    {
        return retryable;
    }
    
    public boolean isUrgent()
    {
        return urgent;
    }
    
    public byte getPriority()
    {
        return priority;
    }
    
    /**
     * A value of 0 disables the check. Otherwise expiry is strict: with a value of 1000, a request
     * sent exactly 1000 ms ago is not yet expired.
     */
    public boolean isSendExpired(long value)
    {
        if (value == 0) return false;
        
        return (System.currentTimeMillis() - sentTime) > value;
    }
    
    public void markSent()
    {
        sentTime = System.currentTimeMillis();
    }
    
    public boolean isRetryExpired(long value)
    {
        if (value == 0) return false;
        
        return (System.currentTimeMillis() - lastTryTime) > value;
    }
}
