/*
 * Declares the contract for mapping server item ids, integer local keys and guids, plus the fixed
 * local keys reserved for predefined folders. BaseKeyMapper implements it. It uses these constants
 * as the keys for recognised root folders and LAST_PREDEFINED_KEY as the floor of its local-key
 * counter.
 */
package com.pelvitec.Z7.service.eas.keymapping;

import com.pelvitec.eas.model.SyncItem;

public interface KeyMapper {
    
    public static final String TMP_PREFIX = "T";
    
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_TASKS = 101;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_CALENDAR = 102;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_CONTACTS = 103;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_NOTES = 104;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_JOURNAL = 105;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_SUGGESTED_CONTACTS = 106;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_SYNC_ISSUES = 107;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_RSS_FEEDS = 108;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_CALENDAR = 109;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_TASKS = 110;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_JOURNAL = 111;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_NOTES = 112;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_UNKNOWN = 113;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_RECIPIENT_INFORMATION_CACHE = 114;
    
    /**
     * BaseKeyMapper seeds its counter with at least this value, so the keys it generates start at
     * 115 and never equal any reserved key from 101 to 114.
     */
    public static final int LAST_PREDEFINED_KEY = Z7_SYNC_PREDEFINED_FOLDER_ID_RECIPIENT_INFORMATION_CACHE;
    
    /**
     * In BaseKeyMapper a return of 0 stands both for the "0" server id and for a missing mapping.
     */
    Integer getLocalKey(String serverKey);
    
    Integer getLocalKeyByGuid(String guid);
    
    String getServerKey(Integer localKey);
    
    String getServerKey(Integer localKey, boolean generate);
    
    /**
     * In BaseKeyMapper this overload creates and stores a mapping when none exists, unlike the
     * plain lookup by server key.
     */
    Integer getLocalKey(SyncItem syncItem);
    
    boolean updateByServerKey(String tmpServerKey, String serverKey, String guid);
    
    boolean updateByGuidKey(String serverKey, String tmpLocalKey, String guid);
    
    boolean updateByLocalKey(String serverKey, Integer tmpLocalKey, String guid);
    
    void mapKeys(String serverKey, Integer localKey, String guid);
    
    void remove(Integer localKey);
    
    void remove(String serverKey);
    
    void removeAll();
    
    boolean containsKey(String serverKey);
    
    String getGuidKey(Integer mLocalKey);
}
