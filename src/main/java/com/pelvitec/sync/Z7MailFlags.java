package com.pelvitec.sync;

import java.io.Serializable;

/**
 * Status flags of one message, packed into a single int and stored as its decimal string.
 */
public class Z7MailFlags implements Serializable {

    private static final long serialVersionUID = 2285962683655625677L;
    
    boolean m_unread = false;
    boolean m_replied = false;
    boolean m_repliedAll = false;
    boolean m_forwarded = false;
    short	m_importance = Z7MailConstants.Z7_MSG_IMPORTANCE_NORMAL;
    boolean m_readReceiptRequest = false;
    short m_followupStatus = Z7MailConstants.Z7_MSG_FOLLOW_UP_STATUS_NONE;

    /**
     * Bit layout of the packed int: bits 0..7 hold importance, bits 8..15 follow-up status, and
     * bits 16..20 the boolean flags. Example: unread with importance 5 and follow-up 2 gives
     * 0x10000 | 0x200 | 5 = 66053.
     */
    public final int FLAG_UNREAD_VAL = 0x10000;
    public final int FLAG_REPLIED_VAL = 0x20000;
    public final int FLAG_REPLIED_ALL_VAL = 0x40000;
    public final int FLAG_FORWARDED_VAL = 0x80000;
    public final int MASK_IMPORTANCE = 0xff;
    public final int MASK_FOLLOWUP = 0xff00;
    public final int FLAG_READ_RECEIPT_REQUEST_VAL = 0x100000;

    /**
     * Create a Z7MailFlags instance using the provided serialized value. 
     * 
     * @param serialized The serialized object
     */
    public Z7MailFlags(String serialized) {
        // Integer.parseInt throws NumberFormatException on null or non-numeric input; there is no
        // fallback to defaults.
        int combined = Integer.parseInt(serialized);
        
        m_unread = ((combined & FLAG_UNREAD_VAL) != 0);
        m_replied = ((combined & FLAG_REPLIED_VAL) != 0);
        m_repliedAll = ((combined & FLAG_REPLIED_ALL_VAL) != 0);
        m_forwarded = ((combined & FLAG_FORWARDED_VAL) != 0);
        // Only the low byte is kept, so importance outside 0..255 does not survive a round trip.
        m_importance = (short)(combined & MASK_IMPORTANCE);
        m_readReceiptRequest = ((combined & FLAG_READ_RECEIPT_REQUEST_VAL) != 0);
        // Shift the follow-up byte back down; 66053 gives (0x200 >> 8) = 2.
        m_followupStatus = (short)((combined & MASK_FOLLOWUP) >> 8);
    }

    /**
     * Create a Z7MailFlags using the given set of flags.
     * 
     * @param  unread       Initial unread flag setting.
     * @param  replied      Initial replied flag setting.
     * @param  repliedAll   Initial repliedAll flag setting.
     * @param  forwarded    Initial forwarded flag setting.
     * @param  importance   Initial importance setting.
     * @param  readReceiptRequest  Initial read receipt request setting.
     * @param  followUpStatus Initial follow-up status setting.
     */
    public Z7MailFlags(
        boolean unread,
        boolean replied,
        boolean repliedAll,
        boolean forwarded,
        short   importance,
        boolean readReceiptRequest,
        short   followUpStatus)
    {
        m_unread = unread;
        m_replied = replied;
        m_repliedAll = repliedAll;
        m_forwarded = forwarded;
        m_importance = importance;
        m_readReceiptRequest = readReceiptRequest;
        m_followupStatus = followUpStatus;
    }

    /**
     * Create a Z7MailFlags using the given unread flag and normal importance.
     * 
     * @param  unread       Initial unread flag setting.
     */
    public Z7MailFlags(
        boolean unread)
    {
        // Delegates to the six-argument constructor, which sets follow-up status to NONE.
        this(unread, 
             false, 
             false, 
             false, 
             (short) Z7MailConstants.Z7_MSG_IMPORTANCE_NORMAL, 
             false);
    }

    /**
     * Create a Z7MailFlags using the given set of flags.
     * 
     * @param  unread       Initial unread flag setting.
     * @param  importance   Initial importance setting.
     */
    public Z7MailFlags(
        boolean unread,
        short   importance)
    {
        this(unread, 
             false, 
             false, 
             false, 
             importance, 
             false);
    }

    /**
     * Create a Z7MailFlags using the given set of flags.
     * 
     * @param  unread       Initial unread flag setting.
     * @param  importance   Initial importance setting.
     * @param  readReceiptRequest  Initial read receipt request setting.
     */
    public Z7MailFlags(
        boolean unread,
        short   importance,
        boolean readReceiptRequest)
    {
        this(unread, 
             false, 
             false, 
             false, 
             importance, 
             readReceiptRequest);
    }

    /**
     * Create a Z7MailFlags using the given set of flags.
     * 
     * @param  replied      Initial replied flag setting.
     * @param  repliedAll   Initial repliedAll flag setting.
     * @param  forwarded    Initial forwarded flag setting.
     * @param  importance   Initial importance setting.
     */
    public Z7MailFlags(
        boolean replied,
        boolean repliedAll,
        boolean forwarded,
        short   importance)
    {
        // This overload always leaves unread false.
        this(false, 
             replied, 
             repliedAll, 
             forwarded, 
             importance, 
             false);
    }

    /**
     * Create a Z7MailFlags using the given set of flags.
     * 
     * @param  unread       Initial unread flag setting.
     * @param  replied      Initial replied flag setting.
     * @param  repliedAll   Initial repliedAll flag setting.
     * @param  forwarded    Initial forwarded flag setting.
     * @param  importance   Initial importance setting.
     * @param  readReceiptRequest  Initial read receipt request setting.
     */
    public Z7MailFlags(
        boolean unread,
        boolean replied,
        boolean repliedAll,
        boolean forwarded,
        short   importance,
        boolean readReceiptRequest)
    {
        this(unread, 
             replied, 
             repliedAll, 
             forwarded, 
             importance, 
             readReceiptRequest, 
             (short) Z7MailConstants.Z7_MSG_FOLLOW_UP_STATUS_NONE);
    }

    /**
     * Creates a Z7MailFlags using all default values:
     *   unread = false
     *   replied = false
     *   repliedAll = false
     *   forwarded = false
     *   importance = Z7_MSG_IMPORTANCE_NORMAL (5)
     *   follow up status = Z7_MSG_FOLLOW_UP_STATUS_NONE (0)
     *   read receipt request = false
     */
    public Z7MailFlags() {
        this(false, 
             false, 
             false, 
             false, 
             (short) Z7MailConstants.Z7_MSG_IMPORTANCE_NORMAL, 
             false, 
             (short) Z7MailConstants.Z7_MSG_FOLLOW_UP_STATUS_NONE);
    }

    /**
     * Returns a serialized form of this set of flags.
     */
    public String getSerializedValue() {
        // Importance is not masked here, so it must be 0..255. A larger or negative value would
        // spill into the follow-up and flag bits.
        int combined = m_importance;
        
        // Follow-up status must be 0..255 to stay inside bits 8..15.
        combined |= (m_followupStatus << 8 );
        if (m_unread) combined |= FLAG_UNREAD_VAL;
        if (m_replied) combined |= FLAG_REPLIED_VAL;
        if (m_repliedAll) combined |= FLAG_REPLIED_ALL_VAL;
        if (m_forwarded) combined |= FLAG_FORWARDED_VAL;
        if (m_readReceiptRequest) combined |= FLAG_READ_RECEIPT_REQUEST_VAL;
        
        // The decimal string is the format the String constructor parses back.
        return Integer.toString(combined);
    }

    /**
     * Returns whether or not the "unread" flag is set
     * 
     * @return true if set, false otherwise
     */
    public boolean getUnread() {
        return m_unread;
    }

    public void setUnread(boolean unread) {
        m_unread = unread;
    }

    /**
     * Returns whether or not the "replied" flag is set
     * 
     * @return true if set, false otherwise
     */
    public boolean getReplied() {
        return m_replied;
    }

    public void setReplied(boolean replied) {
        m_replied = replied;
    }

    /**
     * Returns whether or not the "repliedAll" flag is set
     * 
     * @return true if set, false otherwise
     */
    public boolean getRepliedAll() {
        return m_repliedAll;
    }

    public void setRepliedAll(boolean repliedAll) {
        m_repliedAll = repliedAll;
    }

    /**
     * Returns whether or not the "forwarded" flag is set
     * 
     * @return true if set, false otherwise
     */
    public boolean getForwarded() {
        return m_forwarded;
    }

    public void setForwarded(boolean forwarded) {
        m_forwarded = forwarded;
    }

    public void setImportance(short importance) {
        m_importance = importance;
    }

    public short getImportance() {
        return m_importance;
    }
    
    /**
     * Returns whether or not the "read receipt request" flag is set
     * 
     * @return true if set, false otherwise
     */
    public boolean getReadReceiptRequest() {
        return m_readReceiptRequest;
    }

    public void setReadReceiptRequest(boolean enabled) {
        m_readReceiptRequest = enabled;
    }
    
    public short getFollowUpStatus() {
        return m_followupStatus;
    }
    
    public void setFollowUpStatus(short status) {
        m_followupStatus = status;
    }
    
    /**
     * Generates a hashable key
     */
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal flag sets always hash alike.
        // Different sets may still collide.
        return (m_unread ? 0x1 : 0x0) + 
            (m_replied ? 0x0D : 0x0) + 
            (m_repliedAll ? 0x1F : 0x0) +  
            (m_forwarded ? 0x2B : 0x0) +
            m_importance +
            (m_readReceiptRequest ? 0x59 : 0x0) +
            m_followupStatus;
    }

    /**
     * Comparison method.
     */
    public boolean equals(Object other)
    {
        // instanceof also rejects null.
        if (!(other instanceof Z7MailFlags)) {
            return false;
        }
        
        Z7MailFlags o = (Z7MailFlags)other;
        
        return ( (m_unread == o.m_unread) &&
                 (m_replied == o.m_replied) &&
                 (m_repliedAll == o.m_repliedAll) &&
                 (m_forwarded == o.m_forwarded) &&
                 (m_importance == o.m_importance) &&
                 (m_readReceiptRequest == o.m_readReceiptRequest) &&
                 (m_followupStatus == o.m_followupStatus) );
    }

    public String toString() {
        return "Flags: UNREAD[" + (m_unread ? "1]" : "0]") +
            " REPLIED[" + (m_replied ? "1]" : "0]") +
            " REPLIEDALL[" + (m_repliedAll ? "1]" : "0]") +
            " FORWARDED[" + (m_forwarded ? "1]" : "0]") +
            " IMPORTANCE[" + m_importance + "]" +
            " READRECEIPTREQUEST[" + (m_readReceiptRequest ? "1]" : "0]") +
            " FOLLOWUP[" + m_followupStatus + "]";
    }
}
