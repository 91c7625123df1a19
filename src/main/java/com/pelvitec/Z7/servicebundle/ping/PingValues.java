/*
 * Builds ContentValues rows for the ping database tables: sources, services, events, contacts and
 * the two hot-button tables. Keys match the column names created by PingDatabaseHelper. Each typed
 * event helper fixes the service and type strings and delegates to createEventValues. Booleans put
 * into ContentValues are stored by SQLite as 1 or 0.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.ContentValues;

public class PingValues
{

    /**
     * The fixed source helpers pass date 0, which equals the last_event_date column default.
     */
    public static ContentValues createMmsSourceValues()
    {
        return createSourceValues("com.android.mms", 0, 0);
    }

    public static ContentValues createCallLogSourceValues()
    {
        return createSourceValues("com.android.calllog", 0, 0);
    }

    public static ContentValues createHotmailSourceValues()
    {
        return createSourceValues("com.valrevio.Z7", 0, 0);
    }

    public static ContentValues createHotButtonSourceValues()
    {
        return createSourceValues("com.pelvitec.hotbutton", 0, 0);
    }

    /**
     * Writes only source_idstr and last_event_date. The relevance argument does not appear in the
     * returned values.
     */
    public static ContentValues createSourceValues(String name, long date, int relevance)
    {
        ContentValues cv = new ContentValues();
        cv.put("source_idstr", name);
        cv.put("last_event_date", date);
        return cv;
    }

    public static ContentValues createServiceValues(String name)
    {
        ContentValues cv = new ContentValues();
        cv.put("svc_id", name);
        cv.put("svc_status", true);
        return cv;
    }

    /**
     * The service is always "facebook" and the type "im". createServiceEventValues below differs
     * only in taking the service from the caller.
     */
    public static ContentValues createImEventValues(long contactId, long sourceId,
            String sourceKey, long date, String summary, boolean acknowledged)
    {
        return createEventValues(contactId, sourceId, "facebook",
                "im", sourceKey, date, summary, acknowledged, 0);
    }

    public static ContentValues createServiceEventValues(long contactId, long sourceId,
                String service, String sourceKey, long date, String summary, boolean acknowledged)
    {
        return createEventValues(contactId, sourceId, service,
                "im", sourceKey, date, summary, acknowledged, 0);
    }

    public static ContentValues createEmailEventValues(long contactId, long sourceId,
                    String service, String sourceKey, long date, String summary, boolean acknowledged)
    {
        return createEventValues(contactId, sourceId, service,
                "email", sourceKey, date, summary, acknowledged, 0);
    }

    /**
     * Only call events put a caller value in data1 (the callType). Every other helper here passes
     * 0.
     */
    public static ContentValues createCallEventValues(long contactId, long sourceId,
                 String sourceKey, long date, String summary, boolean acknowledged, int callType)
    {
        return createEventValues(contactId, sourceId, "call", "phone",
                sourceKey, date, summary, acknowledged, callType);
    }

    public static ContentValues createSmsEventValues(long contactId, long sourceId,
                 String sourceKey, long date, String summary, boolean acknowledged)
    {
        return createEventValues(contactId, sourceId, "sms", "phone",
                sourceKey, date, summary, acknowledged, 0);
    }


    /**
     * The pair (fk_source_id, source_key) must be unique in events, so inserting these values
     * twice for one source conflicts.
     */
    public static ContentValues createEventValues(long contactId, long sourceId,
            String service, String type, String sourceKey, long date,
            String summary, boolean acknowledged, int data1)
    {
        ContentValues cv = new ContentValues();
        cv.put("fk_contact_id", contactId);
        cv.put("fk_source_id", sourceId);
        cv.put("service", service);
        cv.put("service_type", type);
        cv.put("source_key", sourceKey);
        cv.put("date", date);
        cv.put("message", summary);
        cv.put("acknowledged", acknowledged);
        cv.put("data1", data1);
        return cv;
    }

    /**
     * Omits contact_id, so it suits updating an existing row. With reset false, subscribed is left
     * out and keeps its stored value; with reset true it is set to 0.
     */
    public static ContentValues createContactValues(long crc,
            long sourceRelatedCrc, String name, String lookupKey,
            boolean isFavorite, int state, boolean reset)
    {
        ContentValues cv = new ContentValues();
    	cv.put("crc", crc);
    	cv.put("source_related_crc", sourceRelatedCrc);
        cv.put("display_name", name);
        cv.put("lookup_key", lookupKey);
        cv.put("favorite", isFavorite);
        cv.put("relevance_state", state);
        if (reset)
        	cv.put("subscribed", 0);
        return cv;
    }

    /**
     * Includes contact_id, which has a unique index, so inserting these values for a contact_id
     * already stored fails.
     */
    public static ContentValues createContactSummaryValues(String lookupKey,
    		long id, String displayName, int chat_status,
    		long crc, long sourceRelatedCrc,
    		boolean isFavorite)
    {
        ContentValues cv = new ContentValues();
        cv.put("lookup_key", lookupKey);
        cv.put("contact_id", id);
        cv.put("display_name", displayName);
        cv.put("chat_status", chat_status);
    	cv.put("crc", crc);
    	cv.put("source_related_crc", sourceRelatedCrc);
        cv.put("favorite", isFavorite);
        return cv;
    }

    /**
     * Holds only icon_local_path, for updating the path on rows that already exist.
     */
    public static ContentValues createIconPathValues(String iconName)
    {
        ContentValues cv = new ContentValues();
        cv.put("icon_local_path", iconName);
        return cv;
    }

    /**
     * priority is not set, so an insert with these values leaves it NULL.
     */
    public static ContentValues createHotButtonAppValues(String appName, String appId, boolean status)
    {
        ContentValues cv = new ContentValues();
        cv.put("app_name", appName);
        cv.put("app_id", appId);
        cv.put("hb_status", status);
        return cv;
    }

}
