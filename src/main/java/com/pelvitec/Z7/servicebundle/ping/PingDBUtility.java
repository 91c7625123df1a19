package com.pelvitec.Z7.servicebundle.ping;

import android.content.ContentValues;

/**
 * Builds ContentValues rows keyed by column name. Every argument is put as given, so null strings
 * are stored as null values rather than left out.
 */
public class PingDBUtility
{

	public static final class SMSSourceConstants
	{
		public static final String S_IDSTR = "com.android.mms";
		/**
		 * A new source row starts with a last event date of 0.
		 */
		public static final long LAST_EVENT_DATE = 0;
		public static final int STATE = 0;
	}

	public static final class CallLogSourceConstants
	{
		public static final String S_IDSTR = "com.android.calllog";
		public static final long LAST_EVENT_DATE = 0;
		public static final int STATE = 0;
	}

	public static final class Z7SourceConstants
	{
		public static final String S_IDSTR = "com.valrevio.Z7";
		public static final long LAST_EVENT_DATE = 0;
		public static final int STATE = 0;
	}

	public static final class HotButtonSourceConstants
	{
		public static final String S_IDSTR = "com.pelvitec.hotbutton";
		public static final long LAST_EVENT_DATE = 0;
		public static final int STATE = 0;
	}

	public static ContentValues getSMSCV()
	{
		ContentValues cv = getSourceModuleCV(
				SMSSourceConstants.S_IDSTR,
				SMSSourceConstants.LAST_EVENT_DATE,
				SMSSourceConstants.STATE);

		return cv;
	}

	public static ContentValues getCallLogCV()
	{
		ContentValues cv = getSourceModuleCV(
				CallLogSourceConstants.S_IDSTR,
				CallLogSourceConstants.LAST_EVENT_DATE,
				CallLogSourceConstants.STATE);

		return cv;
	}

	public static ContentValues getZ7CV()
	{
		ContentValues cv = getSourceModuleCV(
				Z7SourceConstants.S_IDSTR,
				Z7SourceConstants.LAST_EVENT_DATE,
				Z7SourceConstants.STATE);

		return cv;
	}

	public static ContentValues getHotButtonCV()
	{
		ContentValues cv = getSourceModuleCV(
				HotButtonSourceConstants.S_IDSTR,
				HotButtonSourceConstants.LAST_EVENT_DATE,
				HotButtonSourceConstants.STATE);

		return cv;
	}

	/**
	 * Only source_idstr and last_event_date are put.
	 */
	public static ContentValues getSourceModuleCV(String sIdStr, long lastEventDate, int sState)
	{
		ContentValues cv = new ContentValues();
		cv.put("source_idstr", sIdStr);
		cv.put("last_event_date", lastEventDate);
		return cv;
	}

	public static ContentValues getSvcCV(String svcId)
	{
		ContentValues cv = new ContentValues();
		cv.put("svc_id", svcId);
		// New service rows are always written with status enabled.
		cv.put("svc_status", true);
		return cv;
	}

	public static ContentValues getFacebookIMPingEventCV(
			long cid, long sid,
			String source_key, long date,
			String msg, boolean ack)
	{

		// The Facebook, IM, email and SMS variants fix service and service_type and pass 0 for
		// data1.
		return getPingEventCV(cid, sid, "facebook", "im", source_key, date, msg, ack, 0);
	}

	public static ContentValues getFacebookEmailPingEventCV(
			long cid, long sid,
			String source_key, long date,
			String msg, boolean ack)
	{
		return getPingEventCV(cid, sid, "facebook", "email", source_key, date, msg, ack, 0);
	}

	public static ContentValues getIMPingEventCV(
			long cid, long sid,
			String svc,
			String source_key, long date,
			String msg, boolean ack)
	{
		return getPingEventCV(cid, sid, svc, "im", source_key, date, msg, ack, 0);
	}

	public static ContentValues getEmailPingEventCV(
			long cid, long sid,
			String svc,
			String source_key, long date,
			String msg, boolean ack)
	{
		return getPingEventCV(cid, sid, svc, "email", source_key, date, msg, ack, 0);
	}

	public static ContentValues getCallLogEventCV(
			long cid, long sid,
			String source_key, long date,
			String msg, boolean ack, int type)
	{
		// Only call-log events carry a non-zero value in data1, namely the caller's type.
		return getPingEventCV(cid, sid, "call", "phone", source_key, date, msg, ack, type);
	}

	public static ContentValues getSMSEventCV(
			long cid, long sid,
			String source_key, long date,
			String msg, boolean ack)
	{
		return getPingEventCV(cid, sid, "sms", "phone", source_key, date, msg, ack, 0);
	}

	public static ContentValues getPingEventCV(
			long cid, long sid,
			String svc,
			String svcType,
			String source_key, long date,
			String msg, boolean ack, int type)
	{

		ContentValues cv = new ContentValues();
		cv.put("fk_contact_id", cid);
		cv.put("fk_source_id", sid);
		cv.put("service", svc);
		cv.put("service_type", svcType);
		cv.put("source_key", source_key);
		cv.put("date", date);
		cv.put("message", msg);
		// acknowledged is put as a Boolean.
		cv.put("acknowledged", ack);
		cv.put("data1", type);

		return cv;
	}

	/**
	 * contact_id and chat_status are not included, so an update built from this keeps their
	 * current values.
	 */
	public static ContentValues getPingContactUpdateCV(
			long crcValue,
			long crcValueSource,
			String displayName, String lookupKey,
			boolean starred, int relevanceState, boolean sourceChangeDetected)
	{

		ContentValues cv = new ContentValues();
		cv.put("crc", crcValue);
		cv.put("source_related_crc", crcValueSource);
		cv.put("display_name", displayName);
		cv.put("lookup_key", lookupKey);
		cv.put("favorite", starred);
		cv.put("relevance_state", relevanceState);

		// A detected source change resets subscribed to 0. Otherwise subscribed is left out and
		// keeps its stored value.
		if (sourceChangeDetected)
		{
			cv.put("subscribed", 0);
		}

		return cv;
	}

	public static ContentValues getPingContactInsertCV(
			String lookupKey, long contactId,
			String displayName, int chatStatus,
			long crcValue,
			long crcValueSource,
			boolean favorite)
	{
		ContentValues cv = new ContentValues();
		cv.put("lookup_key", lookupKey);
		cv.put("contact_id", contactId);
		cv.put("display_name", displayName);
		cv.put("chat_status", chatStatus);
		cv.put("crc", crcValue);
		cv.put("source_related_crc", crcValueSource);
		cv.put("favorite", favorite);
		return cv;
	}

	public static ContentValues getHotButtonInsertCV(String appId, String message, String action, String iconLink)
	{
		ContentValues cv = new ContentValues();
		cv.put("app_id", appId);
		cv.put("message", message);
		cv.put("action", action);
		cv.put("icon_link", iconLink);
		// The receive time is taken when the row is built, in milliseconds since the epoch.
		cv.put("date_received", System.currentTimeMillis());
		return cv;
	}

	/**
	 * Holds a single column, so an update touches only the local icon path.
	 */
	public static ContentValues getHotButtonUpdateCV(String localPath)
	{
		ContentValues cv = new ContentValues();
		cv.put("icon_local_path", localPath);
		return cv;
	}

	public static ContentValues getHotButtonAppInsertCV(String appName, String appId, boolean status)
	{
		ContentValues cv = new ContentValues();
		cv.put("app_name", appName);
		cv.put("app_id", appId);
		cv.put("hb_status", status);
		return cv;
	}
}
