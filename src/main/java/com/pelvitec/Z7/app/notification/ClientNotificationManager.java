package com.pelvitec.Z7.app.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shows, removes and tracks client notifications per account.
 */
public class ClientNotificationManager {
    private final NotificationManager notificationManager;
    /**
     * Created once from the first context passed in; contexts passed to later calls are ignored.
     */
    private static ClientNotificationManager instance;
    private final NotificationFactory factory;
    /**
     * Maps a boxed account id to a set of disabled keys. Held in memory only.
     */
    private final Map disabledNotifications = new HashMap();
    private final Context context;

    private ClientNotificationManager(final Context ctx, NotificationFactory nFactory) {
        context = ctx;
        factory = nFactory;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ClientNotificationManager getInstance(final Context ctx) 
    {
        if(instance == null) {
        	instance = new ClientNotificationManager(ctx, new NotificationFactory(ctx));
        }
        return instance;
    }

    public NotificationFactory getFactory() {
        return factory;
    }

    public void removeNotification(int accountId, NotificationType type, int id) {
        Z7Logger.finest(TAG, "removeNotification(): " + accountId + ", " + id + ", " + type);
        // Dropping the stored count makes the next alerting notification for this key count from
        // the start again.
        final String key = ClientNotification.keyFor(type, id);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_BASE + accountId, Context.MODE_PRIVATE);
        prefs.edit().remove(key).commit();
        // Tag and id must match the pair used in notify: the key and the account id.
        notificationManager.cancel(key, accountId);
    }

    public void removeNotification(int accountId, NotificationType type) {
        removeNotification(accountId, type, -1);
    }

    /**
     * Only keys recorded by addNotification are cancelled, and then the account's whole store is
     * cleared.
     */
    public void removeNotifications(int accountId) {
        Z7Logger.finest(TAG, "removeNotifications(): " + accountId);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_BASE + accountId, Context.MODE_PRIVATE);
        final Map allKeys = prefs.getAll();
        final Iterator it = allKeys.keySet().iterator();
        while (it.hasNext()) {
            final String key = (String) it.next();
            notificationManager.cancel(key, accountId);
        }
        prefs.edit().clear().commit();
    }

    public void disableNotifications(final int accountId, final NotificationType type, final int id) {
        Z7Logger.finest(TAG, "disableNotifications(): " + accountId + ", " + type + ", " + id);
        Set disabled = (Set)disabledNotifications.get(accountId);
        if (disabled == null) {
            disabled = new HashSet();
            disabledNotifications.put(accountId, disabled);
        }
        disabled.add(ClientNotification.keyFor(type, id));
    }

    public void disableNotifications(final int accountId, final NotificationType type) {
        disableNotifications(accountId, type, -1);
    }

    public void enableNotifications(final int accountId, final NotificationType type, final int id) {
        Z7Logger.finest(TAG, "enableNotifications(): " + accountId + ", " + type + ", " + id);
        Set disabled = (Set)disabledNotifications.get(accountId);
        if (disabled != null) {
            disabled.remove(ClientNotification.keyFor(type, id));
        }
    }

    public void enableNotifications(final int accountId, final NotificationType type) {
        enableNotifications(accountId, type, -1);
    }

    /**
     * Checks if notifications have been disabled for the account.
     * 
     * @param accountId for which to check if notifications are disabled.
     * @return true if notifications are disabled, false otherwise.
     */
    boolean isDisabled(final int accountId, final NotificationType type, final int id) {
        final Set disabled = (Set) disabledNotifications.get(accountId);
        if (disabled != null) {
            // A type-wide disable, the key for -1, blocks every id of that type. Enabling one id
            // does not lift it.
            if (disabled.contains(ClientNotification.keyFor(type, -1)))
                return true;
            return disabled.contains(ClientNotification.keyFor(type, id));
        }
        return false;
    }

    /**
     * Adds a new notification for the given account.
     * 
     * @param accountId The account the notification belongs to.
     * @param notification The notification to show.
     */
    public void addNotification(final int accountId, final ClientNotification notification) {
        Z7Logger.finest(TAG, "addNotification(): " + accountId + ", " + notification);
        
        if (isDisabled(accountId, notification.getType(), notification.getId())) {
            Z7Logger.finest(TAG, "addNotification(): notifications disabled");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_BASE + accountId, Context.MODE_PRIVATE);
        // Alerting types accumulate the stored count plus this notification's own number. From the
        // factory, NEW_EMAIL gives 1 the first time, then 2, then 3.
        if (notification.getType().getAlerting()) {
            notification.number += prefs.getInt(notification.getKey(), 0);
        }
        prefs.edit().putInt(notification.getKey(), notification.number).commit();

        // The key is the tag and the account id is the notification id, so the same key under
        // different accounts does not collide. The account id also takes the id's place in the request
        // code when the notification's id is -1.
        notificationManager.notify(notification.getKey(), accountId, notification.buildNotification(context, accountId));
    }

    private static final String TAG = "Z7NotificationManager";
    private static final String PREFS_KEY_BASE = "notifications-";
}
