/*
 * Holds a device-info message, an item list and three byte arrays (key data, session key, extra),
 * and converts them to and from a FeedEntry. The FeedEntry constructor reads ids 10000, 10001,
 * 10002, 10004 and 10005. toMessage writes the same ids in hex (0x2710 to 0x2715, skipping
 * 0x2713), so the two must stay in step. Lists and arrays are stored and returned by reference.
 */
package com.pelvitec.provisioning;

import com.pelvitec.util.FeedEntry;

import java.util.List;

/*
 * Profile data, containing 
 * 1- device information (DeviceInfoMessage type)
 * 2- item list
 */
public class TransportProfile
{
    /*
     * Device information
     */
    private DeviceInfoMessage session;
    
    /*
     * Item data
     */
    private List items;

    private byte[] keyData;
    private byte[] sessionKey;
    private byte[] extra;

    public TransportProfile(DeviceInfoMessage session, List items, byte[] keyData, byte[] sessionKey, byte[] extra)
    {
      this.session = session;
      this.items = items;
      this.keyData = keyData;
      this.sessionKey = sessionKey;
      this.extra = extra;
    }
    
    /**
     * The session key has no setter, so it is fixed at construction. This form leaves extra as
     * null.
     */
    public TransportProfile(DeviceInfoMessage session, List subscriptions,byte[] keyData ,  byte[] sessionKey)
    {
        this(session, subscriptions, keyData, sessionKey, null);
    }

    public TransportProfile(FeedEntry data)
    {
        /*
         * Extract item list
         */
        this.items = data.getList(10000);
        
        /*
         * Keydata
         */
        this.keyData = data.getBytes(10001);
        
        /*
         * Session key data
         */
        this.sessionKey = data.getBytes(10002);
        
        /*
         * Extract session information
         */
        FeedEntry sessionInfo = data.getFeedEntry(10004);
        // The session is always rebuilt from the 10004 sub-entry.
        this.session = new DeviceInfoMessage(sessionInfo);
        
        /*
         * Extract extra data (if any)
         */
        this.extra = data.getBytes(10005);
    }
        
    /**
     * @return Returns the items.
     */
    public List getItems()
    {
        return this.items;
    }

    public byte[] getKeyData()
    {
        return this.keyData;
    }

    public byte[] getSessionKey()
    {
        return this.sessionKey;
    }
    
    public byte[] getExtra()
    {
        return this.extra;
    }

    /**
     * @param session The session to set.
     */
    public void setSession(DeviceInfoMessage session)
    {
        this.session = session;
    }
    
    /**
     * @param items The items to set.
     */
    public void setItems(List items)
    {
        this.items = items;
    }
    
    /**
     * @param data Set the keyData.
     */
    public void setKeyData(byte[] data)
    {
        this.keyData = data;
    }
    
    /**
     * @param data Set extra data
     */
    public void setExtra(byte[] data)
    {
        this.extra = data;
    }

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("[profile=");
    	sb.append(this.session);
    	return sb.toString();
    }
    
    public FeedEntry toMessage()
    {
        // A null session is written as an empty FeedEntry under 0x2714. Reading that back yields a
        // DeviceInfoMessage built from an empty entry rather than a null session.
        FeedEntry feedentry = null;
        if (this.session == null)
        {
            feedentry = new FeedEntry();
        }
        else
        {
            feedentry = new FeedEntry(this.session);
        }
        FeedEntry feedentry1 = new FeedEntry();
        feedentry1.put(0x2710, items);
        feedentry1.put(0x2711, keyData);
        feedentry1.put(0x2712, sessionKey);
        feedentry1.put(0x2714, feedentry);
        feedentry1.put(0x2715, extra);
        return feedentry1;
    }
    
    public Object clone(){
    	// The copy shares the same list and byte arrays, so changing their contents through one
    	// profile is seen by the other.
    	return new TransportProfile(session, items, keyData, sessionKey, extra);
    }
    
}
