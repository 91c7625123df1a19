package com.pelvitec.Z7.app.ping.ui;

import com.valrevio.Z7.R;

/**
 * Column lists here are paired by position with view id lists. Adding or reordering one entry must
 * be matched in its partner.
 */
public class PingUiProjections {
    /** CONTACT_CHAT projection : use in the contact cursor */
    public static final String[] CONTACT_CHAT_COLUMNS = new String[] { "_id", "contact_id",
            "chat_status" };
    /**
     * Only display_name, read by getContactDisplayName by column name.
     */
    public static final String[] DISPLAY_NAME_COLUMNS = new String[] { "display_name" };
    /**
     * CONTACT_STATUS projection : use when only the status is required.
     */
    public static final String[] CHAT_STATUS_COLUMNS = new String[] { "chat_status" };
    /** EVENT projection : use in the event cursor */
    public static final String[] EVENT_COLUMNS = { "_id", // 0
            "fk_contact_id", // 1 - contact
            "source_key", // 2 - account
            "service", // 3 - service
            "service_type", // 4 - service type
            "date", // 5 - date
            "message", // 6 - message text
            "acknowledged", // 7 - ack flag
            "data1" };

    /** MIMETYPE_DATA projection : use in native contact cursor */
    public static final String[] MIMETYPE_DATA_COLUMNS = new String[] { "mimetype",
            "data1" };

    /**
     * Paired one to one with EVENT_VIEW_IDS: service to icon, message to text, date to date.
     */
    public static final String[] SERVICE_EVENT_COLUMNS = { "service", // 0
            "message", // 1
            "date", // 2
    };

    public static final int[] EVENT_VIEW_IDS = { R.id.event_icon, R.id.event_message, R.id.event_date };

    /**
     * This order is the display order of service icons, and toIconArray relies on it. Every icon
     * that getContactServiceIcons can detect must be listed here.
     */
    public static final Integer[] SERVICE_ICONS = { R.drawable.email_icon, R.drawable.call_icon, R.drawable.sms_icon, R.drawable.im_icon,
            R.drawable.facebook_icon, };

    public static final String[] PHONE_DATA_COLUMNS = new String[] { "data1",
            "data5", "data6" };

    /**
     * The index comments must match cursor positions. Code reading by index breaks if a column is
     * inserted.
     */
    public static final String[] PING_COLUMNS = { "_id",
            // push details
            "sender_icon", // 1 - icon path
            "sender_name", // 2 - sender name
            "ping_datetime", // 3 - datetime
            "ping_title", // 4 - title
            "ping_text", // 5 - message text
            "ping_phone", // 6 - phone
            "ping_email", // 7 - email
            "ping_url", // 8 - url
            "ping_uri", // 9 - uri
            "ping_image", // 10 - image
            "ping_video", // 11 - video
            "ping_audio", // 12 - audio
    };
    // Displayed columns; ID, icon path and sender's name are left out
    public static final String[] PING_DISPLAY_COLUMNS = { "ping_datetime", // 0 - datetime
            "ping_title", // 1 - title
            "ping_text", // 2 - message text
            "ping_phone", // 3 - phone
            "ping_email", // 4 - email
            "ping_url", // 5 - url
            "ping_uri", // 6 - uri
            "ping_image", // 7 - image
            "ping_video", // 8 - video
            "ping_audio", // 9 - audio
    };

    /**
     * Ten ids for the ten PING_DISPLAY_COLUMNS. Text, phone, email, url and uri all bind to
     * push_text, and image, video and audio to push_image.
     */
    public static final int[] PUSH_VIEW_IDS = new int[] {
            R.id.push_time, R.id.push_title, R.id.push_text, R.id.push_text, R.id.push_text, R.id.push_text, R.id.push_text,
            R.id.push_image, R.id.push_image, R.id.push_image };

    public static final String[] HB_APP_COLUMNS = new String[] {
            "_id",
            "app_id", // 1 - app id
            "icon_local_path", // 2 - local path for app icon
            "title", // 3 - title text
            "message", // 4 - message text
            "action" // 5 action
    };

    /**
     * HB_APP_COLUMNS without _id and action, in the same order.
     */
    public static final String[] HB_APP_DISPLAY_COLUMNS = new String[] {
            "app_id",
            "icon_local_path", // local path for app icon
            "title", // title text
            "message", // message text
    };

    /**
     * Paired with HB_APP_DISPLAY_COLUMNS. app_id and icon_local_path both bind hb_logo.
     */
    public static final int[] HB_VIEW_IDS = new int[] { R.id.hb_logo, R.id.hb_logo, R.id.hb_title, R.id.hb_message };

    public static final String[] HB_STATUS_COLUMNS = new String[] {
            "_id",
            "app_id", // 1 - app id
            "hb_status" // 2
    };

    public static final String[] HB_STATUS_DISPLAY_COLUMNS = new String[] {
            "app_id",
            "hb_status" // 1
    };

    public static final int[] MAIN_SUB_ICON_IDS = new int[] { R.id.main_icon, R.id.sub_icon };

    public static final String[] SVC_STATUS_COLUMNS = new String[] {
            "svc_id",
            "svc_status" // 1
    };

    public static final int[] SVC_ICON_IDS = new int[] { R.id.main_icon, R.id.sub_icon };
}
