package com.pelvitec.Z7.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Android-specific portion of a notification, one instance may be added
 * per profile to be displayed.
 */
public class ClientNotification {
    /**
     * The identifier of the notification, this is a client-specific scheme. If
     * you add more than one notification of a certain type per profile, you must
     * specify a unique number in id.
     * 
     * -1 => Only one allowed
     * >= 0 => One per {profile, type, id}
     */
    private final int id;
    
    /**
     * The raw intent for this notification.
     */
    public Intent intent;
    
    /**
     * The message value of the notification.
     */
    public String message;
    
    /**
     * The ticker value of the notification.
     */
    public String ticker;
    
    /**
     * The title value of the notification.
     */
    public String title;
    
    /**
     * The icon used to show this notification on the status bar.
     */
    public int icon;
    
    /**
     * Extra flags that will be passed to the Notification instance.
     */
    public int flags;
    
    /**
     * The number shown with the notification.
     */
    public int number;
    
    /**
     * The type of sound config. 
     */
    public boolean sound;
    
    /**
     * The type of vibrate config.
     */
    public boolean vibrate;
    
    /**
     * The type of lightsenabled config.
     */
    public boolean lightsEnabled;
    
    /**
     * The type of this notification.
     */
    private final NotificationType type;
    
    /**
     * The type must not be null, since toString and getKey both call its name(). An id of -1 or
     * lower makes the type name the whole key.
     */
    public ClientNotification(NotificationType type, int id) {
        this.type = type;
        this.id = id;
    }
    
    /**
     * Builds a {@link Notification} object that fits the client's notification
     * needs.
     * 
     * @param context The context needed for the {@link PendingIntent}.
     * @param code Used in place of the id in the PendingIntent's request code if {@link #getId()}
     *                 returns -1
     * @return A notification ready to use.
     */
    public Notification buildNotification(Context context, int code) {
        Notification notification;
        
        // Both branches set the icon, ticker and a timestamp, so the status bar can always
        // display the notification.
        if (lightsEnabled) {
            notification = new Notification(icon, ticker, System.currentTimeMillis());
        } else {
            notification = new Notification(icon, ticker, System.currentTimeMillis());
        }
        notification.flags = flags;
        notification.number = number;
        
        // Each flag is OR-ed onto a fresh Notification, so it only adds a system default and never
        // clears one.
        if (sound) notification.defaults |= Notification.DEFAULT_SOUND;
        if (vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (lightsEnabled) notification.defaults |= Notification.DEFAULT_LIGHTS;
        
        // The request code joins the id (or, for an id of -1, the caller's code) with the type, so
        // two chats with ids 3 and 4, or a new-email and a relogin notification of one account
        // that open the same action, keep separate PendingIntents.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // keeping the old ones.
        notification.setLatestEventInfo(
                context,
                title,
                message,
                PendingIntent.getActivity(
                        context,
                        (getId() == -1 ? code : getId()) * NotificationType.values().length + type.ordinal(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        return notification;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ClientNotification { ");
        builder.append("type=").append(type.name()).append(' ');
        builder.append("title=").append(title).append(' ');
        builder.append("ticker=").append(ticker).append(' ');
        builder.append("msg=").append(message).append(' ');
        builder.append("number=").append(number).append(' ');
        builder.append("intent=").append(intent);
        builder.append(" }");
        return builder.toString();
    }
    
    /**
     * The type of this notification.
     * 
     * @return the Type enum object.
     */
    public NotificationType getType() {
        return type;
    }

    /**
     * Gets the key for this notification, useful for storing them temporarily.
     * 
     * This is composed by the type and if any, the id of this notification.
     * 
     * @return Created key for this notification.
     */
    public String getKey() {
        return keyFor(type, getId());
    }

    /**
     * Every negative id collapses to the bare type name: (NEW_CHAT, -1) gives "NEW_CHAT" and
     * (NEW_CHAT, 5) gives "NEW_CHAT-5". The manager uses this key both as the notification tag and
     * as the stored-count key, so its format must stay stable.
     */
    public static String keyFor(NotificationType type, int id) {
        return id <= -1 ? type.name() : type.name() + "-" + id;
    }

    /**
     * The identifier of the notification, this is a client-specific scheme. If
     * you add more than one notification of a certain type per account, you must
     * specify a unique number in id.
     * 
     * -1 => Only one allowed
     * >= 0 => One per {account, type, id}
     * @return the id
     */
    public int getId() {
        return id;
    }
}
