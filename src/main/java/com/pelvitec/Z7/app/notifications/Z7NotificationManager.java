/*
 * Posts, cancels and blocks notifications per account through the system NotificationManager. Each
 * account has its own private SharedPreferences file keyed by notification tag, which holds the
 * last posted number. addNotification writes to it and posts with the tag and the account id as
 * notification id, and the remove methods delete entries and cancel with the same pair. An
 * in-memory map of blocked tags per account is checked before anything is stored or posted. A
 * subType of -1 stands for the type-wide tag.
 */
package com.pelvitec.Z7.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvitec.Z7.app.notifications.Z7Notification.NotificationType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Z7NotificationManager {

    private static final String TAG = "Z7NotificationManager";

    private final Context mContext;

    private final NotificationManager mNativeNotificationManager;

    private static final String SHARED_PREFERENCES_PREFIX = "notifications-";

    /**
     * Created on the first getInstance call and reused afterwards, so only the first Context
     * passed is kept.
     */
    private static Z7NotificationManager sInstance;

    private final Z7NotificationFactory mNotificationFactory;

    /**
     * Maps account id to the set of blocked tags; it is never written to preferences, so it is
     * lost when the process ends.
     */
    private final Map<Integer, Set<String>> mDisabledNotifications = new HashMap<Integer, Set<String>>();

    public static Z7NotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Z7NotificationManager(context, new Z7NotificationFactory(context));
        }

        return sInstance;
    }

    private Z7NotificationManager(Context context, Z7NotificationFactory notificationFactory) {
        this.mContext = context;
        this.mNotificationFactory = notificationFactory;
        mNativeNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Z7NotificationFactory getNotificationFactory() {
        return mNotificationFactory;
    }

    /**
     * removes notification
     * 
     * @param accountId - account id
     */
    public void removeNotification(int accountId, NotificationType type, int subType) {
        Z7Logger.v(TAG, "removeNotification(): " + accountId + ", " + subType + ", " + type);
        String tag = Z7Notification.calculateNotificationTag(type, subType);
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES_PREFIX + accountId, Context.MODE_PRIVATE);
        // Dropping the stored number means a later add of a number-supporting type starts counting
        // again from 0.
        prefs.edit().remove(tag).commit();
        // Cancels with the same tag and id pair that addNotification passes to notify, so only
        // that one notification goes.
        mNativeNotificationManager.cancel(tag, accountId);
    }

    /**
     * removes the type-wide notification of the given type for account
     * @param accountId
     * @param type
     */
    public void removeNotifications(int accountId, NotificationType type) {
        // Only the entry stored under the type-wide tag goes; entries stored under specific
        // subtype tags stay.
        removeNotification(accountId, type, -1);
    }

    /**
     * removes all notifications for account
     * 
     * @param accountId - account id
     */
    public void removeNotifications(int accountId) {
        Z7Logger.v(TAG, "removeNotifications(): " + accountId);
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES_PREFIX + accountId, Context.MODE_PRIVATE);
        // Only tags recorded in preferences are cancelled. The keys are read before the clear on
        // the next step wipes the file.
        for (String tag : prefs.getAll().keySet()) {
            mNativeNotificationManager.cancel(tag, accountId);
        }
        prefs.edit().clear().commit();
    }

    public void disableNotifications(int accountId, NotificationType type, int subType) {
        Z7Logger.v(TAG, "disableNotifications(): " + accountId + ", " + type + ", " + subType);
        Set<String> set = mDisabledNotifications.get(accountId);
        // The per-account set is created on first use, so enable and the check must handle a
        // missing set.
        if (set == null) {
            set = new HashSet<String>();
            mDisabledNotifications.put(accountId, set);
        }
        final String tag = Z7Notification.calculateNotificationTag(type, subType);
        set.add(tag);
    }

    public void disableNotifications(int accountId, NotificationType type) {
        disableNotifications(accountId, type, -1);
    }

    /**
     * Only the exact tag is removed, so enabling subtype 3 does not lift an earlier type-wide
     * disable of the same type.
     */
    public void enableNotifications(int accountId, NotificationType type, int subType) {
        Z7Logger.v(TAG, "enableNotifications(): " + accountId + ", " + type + ", " + subType);
        Set<String> set = mDisabledNotifications.get(accountId);
        if (set != null) {
            final String tag = Z7Notification.calculateNotificationTag(type, subType);
            set.remove(tag);
        }
    }

    public void enableNotifications(int accountId, NotificationType type) {
        enableNotifications(accountId, type, -1);
    }

    /**
     * Blocked if either the type-wide tag or the exact subtype tag is in the set, e.g. after
     * disableNotifications(5, T) an add of type T with subtype 3 for account 5 returns true here.
     */
    boolean isNotificationsDisabled(int accountId, NotificationType type, int subType) {
        Set<String> set = mDisabledNotifications.get(accountId);
        if (set != null) {
            return set.contains(Z7Notification.calculateNotificationTag(type, -1))
                    || set.contains(Z7Notification.calculateNotificationTag(type, subType));
        }

        return false;
    }

    public void addNotification(int accountId, Z7Notification z7Notification) {
        Z7Logger.v(TAG, "addNotification(): " + accountId + ", " + z7Notification);
        NotificationType type = z7Notification.getNotificationType();
        int subType = z7Notification.getNotificationId();
        // Checked before preferences are touched, so blocked notifications neither post nor add to
        // the stored count.
        if (isNotificationsDisabled(accountId, type, subType)) {
            Z7Logger.v(TAG, "addNotification(): notifications disabled");
            return;
        }

        SharedPreferences prefs =
            mContext.getSharedPreferences(SHARED_PREFERENCES_PREFIX + accountId, Context.MODE_PRIVATE);
        if (z7Notification.getNotificationType().isNumberSupported()) {
            // The stored count is added to the new one, e.g. stored 4 plus new 2 posts 6. With
            // nothing stored, the default 0 is added instead.
            int oldNumber = prefs.getInt(z7Notification.getNotificationTag(), 0);
            z7Notification.mNumber += oldNumber;
        }
        // Stored for every type, including those without number support, so that
        // removeNotifications(accountId) can find the tag to cancel.
        prefs.edit().putInt(z7Notification.getNotificationTag(), z7Notification.mNumber).commit();

        Notification nativeNotification = z7Notification.getNativeNotification(mContext, accountId);
        mNativeNotificationManager.notify(z7Notification.getNotificationTag(), accountId, nativeNotification);
    }
}
