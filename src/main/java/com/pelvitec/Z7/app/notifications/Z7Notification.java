package com.pelvitec.Z7.app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * App-side description of a notification, turned into a platform Notification by
 * getNativeNotification. The type and id are fixed at construction, and the factory sets the other
 * fields directly.
 */
public class Z7Notification {

    /**
     * Indicates that this notification has no specific id.
     */
    public static final int ID_NONE = -1;

    public int mFlags;
    public int mIcon;
    public String mTicketText;
    public String mTitle;
    public String mMessage;
    public int mNumber;
    public boolean mVisual;
    public Intent mIntent;

    // Notification type - we use it to build the tag
    private final NotificationType mType;
    private final int mId;
    public boolean mSound;
    public boolean mVibrate;

    public Z7Notification(NotificationType type) {
        this(type, ID_NONE);
    }

    public Z7Notification(NotificationType type, int id) {
        mType = type;
        mId = id;
    }

    /**
     * Every notification gets an icon, ticker and timestamp; only a visual one turns on lights.
     * The pending intent's request code is the notification id, or defaultIntentId when the id is
     * ID_NONE. Because of FLAG_UPDATE_CURRENT, a matching existing pending intent has its extras
     * replaced.
     */
    public Notification getNativeNotification(Context context, int defaultIntentId) {
        Notification n;

        if (mVisual)
            n = new Notification(mIcon, mTicketText, System.currentTimeMillis());
        else
            n = new Notification(mIcon, mTicketText, System.currentTimeMillis());

        n.flags = mFlags;
        n.number = mNumber;

        if (mSound)
            n.defaults |= Notification.DEFAULT_SOUND;

        if (mVibrate)
            n.defaults |= Notification.DEFAULT_VIBRATE;

        if (mVisual)
            n.defaults |= Notification.DEFAULT_LIGHTS;

        n.setLatestEventInfo(context,
                              mTitle,
                              mMessage,
                              // default content intent id (account id) is provided when notification id
                              // is not set
                              PendingIntent.getActivity(context, getNotificationId() == ID_NONE ?
                                      defaultIntentId : getNotificationId(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT ));

        return n;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ClientNotification { ");
        builder.append("type=").append(mType.name()).append(' ');
        builder.append("title=").append(mTitle).append(' ');
        builder.append("ticker=").append(mTicketText).append(' ');
        builder.append("msg=").append(mMessage).append(' ');
        builder.append("number=").append(mNumber).append(' ');
        builder.append("intent=").append(mIntent);
        builder.append(" }");
        return builder.toString();
    }

    public NotificationType getNotificationType() {
        return mType;
    }

    public String getNotificationTag() {
        return calculateNotificationTag(mType, getNotificationId());
    }

    public static String calculateNotificationTag(NotificationType type, int id) {
        // Any id at or below ID_NONE yields the bare type name, for example "NEW_CHAT". Otherwise
        // the id is appended, so id 42 gives "NEW_CHAT-42".
        return id<=ID_NONE? type.name() : type.name() + "-" + id;
    }

    public int getNotificationId() {
        return mId;
    }

    /**
     * Notification type names
     */
    public enum NotificationType {
        DEFAULT,
        NEW_EMAIL(true),
        EMAIL_SEND_FAILED,
        NEW_CHAT,
        UPDATE_AVAILABLE,
        DOWNLOADING,
        UPLOADING,
        RELOGIN_REQUIRED;

        /**
         * Only NEW_EMAIL is built with this flag set, and the factory starts its number at 1.
         * Other types start at 0.
         */
        private boolean mNumberSupported;

        /**
         * Constructs a notification type which does not support number counter update
         *
         */
        NotificationType() {
            this(false);
        }

        /**
         * Constructs notification type according to number count support flag
         * @param numberSupported Whether notification type is supposed to change its number
         */
        NotificationType(boolean numberSupported) {
            mNumberSupported = numberSupported;
        }

        public boolean isNumberSupported() {
            return mNumberSupported;
        }
    }
}
