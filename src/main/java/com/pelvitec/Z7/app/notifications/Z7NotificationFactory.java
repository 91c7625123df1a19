package com.pelvitec.Z7.app.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * This class encapsulates logics with regards to notification creation based on some runtime-specific
 * settings like notification settings, shared settings and device state
 */
public class Z7NotificationFactory {

    private static final String TAG = "Z7NotificationFactory";
    private final Context mContext;
    private final ResourceHelper mResources;
    /**
     * Phases accepted by createAttachmentDownloadNotification. Any other value leaves the icon at
     * 0 and the title and texts null.
     */
    public static final int ATTACHMENT_DOWNLOAD_STARTED = 1;
    public static final int ATTACHMENT_DOWNLOAD_COMPLETED = 2;
    public static final int ATTACHMENT_DOWNLOAD_FAILED = 3;

    /**
     * Constructs new factory
     *
     * @param context
     *            The caller context
     */
    public Z7NotificationFactory(Context context) {
        mContext = context;
        mResources = new ResourceHelper(mContext.getResources());
    }

    /**
     * Builds a simple notification by using the default values for all parameters.
     * Intent is not set - when sent, no action will be taken by the application.
     *
     * @param luid
     *        Notification id
     * @param title
     *            Notification title
     * @param message
     *            Notification message
     * @param tickerText
     *            Notification ticker
     * @return The raw notification object
     */
    public Z7Notification createSimpleNotification(int luid, String title, String message, String tickerText) {
        // DEFAULT type with no intent and icon 0, so selecting the notification does nothing.
        return createNotification(luid, Z7Notification.NotificationType.DEFAULT, title, message, tickerText, null, 0);
    }

    /**
     * Builds a new notification instance
     *
     * @param type
     *            The value to be used as notification type
     * @param title
     *            Notification title
     * @param message
     *            Notification message
     * @param tickerText
     *            Notification ticker
     * @param intent
     *            The intent to be sent when the notification is selected by user
     * @param iconId
     *            Resource ID of the icon to be used
     * @return The raw notification object
     */
    private Z7Notification createNotification(Z7Notification.NotificationType type,
            String title,
            String message,
            String tickerText,
            Intent intent,
            int iconId) {
        // With ID_NONE, every notification of one type shares the bare type-name tag.
        return createNotification(Z7Notification.ID_NONE, type, title, message, tickerText, intent, iconId);
    }

    /**
     * Builds a new notification instance
     *
     * @param luid
     *        Notification id
     * @param type
     *            The value to be used as notification type
     * @param title
     *            Notification title
     * @param message
     *            Notification message
     * @param tickerText
     *            Notification ticker
     * @param intent
     *            The intent to be sent when the notification is selected by user
     * @param iconId
     *            Resource ID of the icon to be used
     * @return The raw notification object
     */
    private Z7Notification createNotification(int luid,
            Z7Notification.NotificationType type,
            String title,
            String message,
            String tickerText,
            Intent intent,
            int iconId) {
        Z7Notification notif = new Z7Notification(type, luid);

        notif.mIcon = iconId;
        notif.mMessage = message;
        notif.mTicketText = tickerText;
        notif.mTitle = title;
        // The counter starts at 1 for number-capable types and at 0 for the rest.
        notif.mNumber = (type.isNumberSupported() ? 1 : 0);
        notif.mIntent = intent;
        // Baseline for every notification: cancelled on tap, with sound, lights and vibration on.
        // Callers override these per case.
        notif.mFlags = Notification.FLAG_AUTO_CANCEL;

        notif.mSound = true;
        notif.mVisual = true;
        notif.mSound = true;
        notif.mVibrate = true;

        // Set here so that every notification intent carries the marker, whichever builder created
        // it.
        if (intent != null) {
            intent.putExtra("from_notification_bar", true);
        }

        return notif;
    }

    /**
     * Creates a notification for incoming email message
     *
     * @param accountId
     *            The account message arrived for
     * @param specialFolderId
     *            Special id of the folder to open
     * @return An instance of notification object, or null if the account is not found
     */
    public Z7Notification createNewEmailNotification(int accountId, int specialFolderId ) {

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "createNewEmailNotification(): " + accountId + ", " + specialFolderId);
        }

        // Stays null when the account is unknown, so callers must check for null.
        Z7Notification notif = null;

        Z7Preferences prefs = PreferencesProvider.forGlobal(mContext);
        // Each alert setting is treated as off when it is absent.
        boolean visualAlerts = prefs.getBoolean("checkbox_visual", false);
        boolean audibleAlerts = prefs.getBoolean("checkbox_beep", false);
        // A voice call always suppresses vibration. Otherwise vibration is on if the user enabled
        // it or the device is in vibrate mode.
        boolean vibrateAlerts = (!AppUtility.isDeviceInVoiceCall(mContext)) &&
        (prefs.getBoolean("checkbox_vibrate", false) ||
                AppUtility.isDeviceInVibrateMode(mContext));


        ClientAccountAdapter clientAdapter = ClientAccountManager.getAccountAdapter(accountId, mContext);

        if (clientAdapter != null) {

            // Get the correct Icon
            int iconRawID = mResources.getIspImage(clientAdapter.getIspName(), clientAdapter.getScope());
            String accountName = clientAdapter.getAccountName();
            String message = mResources.fetchString(R.string.notification_unread_message);

            Intent intent = new Intent("com.valrevio.Z7.ACTION_EMAIL");

            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("account_id", accountId);
            intent.putExtra("from_notification_bar", true);
            intent.putExtra( "folder_special_id", specialFolderId );

            notif = createNotification(Z7Notification.NotificationType.NEW_EMAIL, accountName, message, message, intent, iconRawID );

            // Re-posting an existing new-mail notification updates it without replaying sound,
            // vibration or ticker. The user's settings then replace the all-on defaults.
            notif.mFlags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notif.mSound = audibleAlerts;
            notif.mVibrate = vibrateAlerts;
            notif.mVisual = visualAlerts;

        }else {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "account not found: "	+ accountId);
            }
        }
        return notif;
    }

    /**
     * Create new chat notification. This function will create the new chat notification according to the chat notification settings
     * thus notification can be null if chat notification are not set
     * @param accountId
     * @param sender
     * @param message
     * @param chatId
     * @param isPingChat whether the sender is a ping id to be resolved to a display name
     * @return the notification, or null if disabled or the account is not found
     */
    public Z7Notification createNewChatNotification(int accountId, String sender, String message, int chatId, boolean isPingChat) {
        Z7Notification notif = null;
        String message1st = message;
        Z7Preferences sp = PreferencesProvider.forAccount(mContext, accountId);
        boolean notificationsEnabled = sp.getBoolean("checkbox_new_message_notification", false);
        // Chat notifications are opt-in per account. When they are off or unset, nothing is built
        // and no lookup is done.
        if (!notificationsEnabled) {
            return null; /* New chat notification are disabled */
        }

        boolean audibleAlerts = sp.getBoolean("checkbox_audio_notification", false);
        // Unlike email, vibrate mode alone does not turn on vibration here. Lights keep the
        // builder's default.
        boolean vibrateAlerts = (!AppUtility.isDeviceInVoiceCall(mContext))
                && sp.getBoolean("checkbox_vibrate", false);

        if ( Z7Logger.isLoggable(Level.INFO) ) {
            Z7Logger.log(Level.INFO, TAG, "createNewChatNotification(): " + accountId + ", " + sender + ", " + message + ", " + chatId );
        }

        ClientAccountAdapter clientAdapter = ClientAccountManager.getAccountAdapter(accountId, mContext);

        if ( clientAdapter != null ) {

            // Get the correct Icon
            int iconRawID = mResources.getIspImage(clientAdapter.getIspName(), clientAdapter.getScope());
            String title = sender;
            // A ping id is resolved to a display name, which becomes the title and the ticker
            // prefix.
            if (isPingChat) {
                title = AddressBookUtils.getDisplayNameFromPingId(sender, mContext);
            }
            // The ticker reads "name: text", while the expanded message shows the text alone.
            message1st = title + ": " + message;
            Intent intent = new Intent("com.valrevio.Z7.ACTION_IM_CHAT");
            // Stored as a long, so readers must fetch it as a long extra.
            intent.putExtra("chatId", (long) chatId);
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);

            // chatId is the notification id. Each chat therefore gets its own tag
            // (NEW_CHAT-<chatId>) and its own pending-intent request code.
            notif = createNotification( chatId, Z7Notification.NotificationType.NEW_CHAT, title, message, message1st, intent, iconRawID );

            notif.mVibrate = vibrateAlerts;
            notif.mSound = audibleAlerts;
        } else {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "account not found: "	+ accountId );
            }
        }
        return notif;
    }

    /**
     * Creates a notification which informs the user on attachment download
     * progress
     *
     * @param iOperationPhase ATTACHMENT_DOWNLOAD_STARTED/ATTACHMENT_DOWNLOAD_COMPLETED/ATTACHMENT_DOWNLOAD_FAILED
     * @param mailId Id of the msg which contains the attachment
     * @param attachId Id of the attachment to be downloaded
     * @param attachName The attachment file name
     * @return A new notification instance
     */
    public Z7Notification createAttachmentDownloadNotification( int accountId, int attachId, String attachName, int iOperationPhase, int mailId) {

        int m_iNotifcationIconId = 0;
        String trayText = null;
        String title = null;
        String message = null;

        Log.i(TAG, "createAttachmentDownloadNotification(): " + accountId + ", " +
                attachId + ", " + attachName + ", " + iOperationPhase + ", " + mailId);

        // There is no default branch, so an unknown phase leaves the title, texts and icon unset.
        switch ( iOperationPhase ) {
            case ATTACHMENT_DOWNLOAD_STARTED:
                m_iNotifcationIconId = android.R.drawable.stat_sys_download;
                String download =  mResources.fetchString(R.string.notification_downloading_text);
                // "{0}" in the resource text is replaced by the file name. For example, a template
                // "Downloading {0}" with report.pdf gives "Downloading report.pdf".
                message = download.replace("{0}", attachName);
                trayText = message;
                title = trayText;
                break;

            case ATTACHMENT_DOWNLOAD_COMPLETED:
                title = mResources.fetchString(R.string.notification_downloading_done_title);
                trayText = title;
                message = attachName;
                m_iNotifcationIconId = android.R.drawable.stat_sys_download_done;
                break;
            case ATTACHMENT_DOWNLOAD_FAILED:
                String errorMessage =  mResources.fetchString(R.string.user_messages_error_download_attachment_outstorage);
                message = errorMessage.replace("{0}", attachName);
                trayText = message;
                title = trayText;
                m_iNotifcationIconId = android.R.drawable.stat_notify_error;
                break;
        }

        // creates an intent for the specific attachment
        Intent intent = getAttachmentIntent( attachId, mailId );

        // attachId is the notification id, so every phase for one attachment uses the same tag,
        // DOWNLOADING-<attachId>.
        Z7Notification notif = createNotification(attachId, Z7Notification.NotificationType.DOWNLOADING,
                title, message, trayText, intent, m_iNotifcationIconId);

        // While a download is running, the notification stays put: tapping and clear-all do not
        // remove it, and it posts with no sound, vibration or lights.
        if ( iOperationPhase == ATTACHMENT_DOWNLOAD_STARTED ) {
            notif.mFlags &= (~Notification.FLAG_AUTO_CANCEL);
            notif.mFlags |= Notification.FLAG_ONGOING_EVENT;
            notif.mFlags |= Notification.FLAG_NO_CLEAR;
            notif.mSound = false;
            notif.mVibrate = false;
            notif.mVisual = false;
        }

        return notif;
    }

    /**
     * Creates an intent which is to be sent with the generated notification
     * @param attachId Id of the attachment to be downloaded
     * @param mailId Id of the msg which contains the attachment
     * @return the attachment details intent
     */
    private Intent getAttachmentIntent( int attachId, int mailId ) {
        Intent intent = new Intent("com.valrevio.Z7.ACTION_ATTACHMENT_DETAILS");
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra("attachment_pos", attachId );
        intent.putExtra("message_id", mailId );

        return intent;
    }

    /**
     * Constructs a notification which informs the user that a relogin is required
     * @param accountId Id of the account to perform the relogin sequence to
     * @return An instance of a relogin notification object
     */
    public Z7Notification createReloginNotification(int accountId) {

        ClientAccountAdapter accountAdapter = ClientAccountManager.getAccountAdapter(accountId, mContext);

        String action = "com.valrevio.Z7.ACTION_EMAIL";

        // IM-scoped accounts open the IM screen. Any other account, or one that is not found,
        // opens email.
        if (accountAdapter != null && accountAdapter.isScopeIm()) {
            action = "com.valrevio.Z7.ACTION_IM";
        }

        Intent intent = new Intent(action);
        intent.putExtra("relogin", true);
        intent.putExtra("account_id", accountId);

        String msg = mResources.fetchString(R.string.relogin_required);

        // The account name is filled in only when the account exists and the text has a "{0}"
        // placeholder. Otherwise the text is used as is.
        if (accountAdapter != null && msg.indexOf("{0}") >= 0) {
            msg = msg.replace("{0}", accountAdapter.getAccountName());
        }

        // The message serves as title, body and ticker. Without an id, all relogin notifications
        // share the RELOGIN_REQUIRED tag.
        Z7Notification notif = createNotification(Z7Notification.NotificationType.RELOGIN_REQUIRED,
                msg, msg, msg,
                intent, android.R.drawable.stat_notify_error);

        // Tapping and clear-all do not remove it, and re-posting does not alert again.
        notif.mFlags &= (~Notification.FLAG_AUTO_CANCEL);
        notif.mFlags |= Notification.FLAG_NO_CLEAR;
        notif.mFlags |= Notification.FLAG_ONLY_ALERT_ONCE;

        return notif;
    }

}
