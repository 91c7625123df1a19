/*
 * Builds ClientNotification objects for new email, new chat, attachment download and relogin
 * events, filling in title, message, ticker, icon, flags and a launch Intent. Each public create
 * method resolves the account record or preferences it needs and prepares an Intent. It then calls
 * buildNotification for shared defaults and afterwards overrides flags and the sound, vibration
 * and light settings. newNotification fixes the id at -1, so ClientNotificationManager keeps one
 * notification of that type per account. Chat and download notifications use the chat or
 * attachment id, which keeps one per item.
 */
package com.pelvitec.Z7.app.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.logging.Level;

/**
 * Generic factory for {@link ClientNotification} instances.
 * 
 */
public class NotificationFactory {
    /** LogTag. */
    private static final String LOG_TAG = "Z7NotificationFactory";
    
    /** The application context. */
    private final Context context;
    
    /**
     * Creates a new instance for the given context.
     * 
     * @param ctx Application context.
     */
    public NotificationFactory(final Context ctx) {
        context = ctx;
        // Created once per factory from the context's resources and used for provider icons and
        // message strings.
        resources = new ResourceHelper(context.getResources());
    }
    
    /**
     * Bound to the context's resources, used for some notification messages.
     */
    private final ResourceHelper resources;
    
    /**
     * Creates a {@link ClientNotification}.
     */
    private ClientNotification newNotification(final NotificationType type, final String title, final String msg, final String ticker, final Intent intent, final int icon) {
        // An id of -1 makes the key the type name alone and lets the manager use the account id as
        // the request code.
        return buildNotification(-1, type, title, msg, ticker, intent, icon);
    }
    
    /**
     * Creates a {@link ClientNotification} with the given parameters.
     */
    private ClientNotification buildNotification(final int id, final NotificationType type, final String title, final String msg, final String ticker, final Intent intent, final int icon) {
        final ClientNotification notification = new ClientNotification(type, id);
        notification.icon = icon;
        notification.message = msg;
        notification.ticker = ticker;
        notification.title = title;
        // Only alerting types start at 1, which the manager adds to the stored count. NEW_EMAIL is
        // the only alerting type, so every other type gets 0.
        notification.number = type.getAlerting() ? 1 : 0;
        notification.intent = intent;
        // Defaults are auto-cancel on tap, with sound, lights and vibration all on; each create
        // method overrides these after the call.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        notification.sound = true;
        notification.lightsEnabled = true;
        notification.sound = true;
        notification.vibrate = true;
        
        // The extra is put on the caller's Intent object, so callers see it too; a null Intent is
        // left null.
        if (intent != null) {
            notification.intent.putExtra("from_notification_bar", true);
        }
        
        return notification;
    }
    
    /**
     * Returns null when no account record exists for accountId, so callers must check before
     * adding it.
     */
    public ClientNotification createNewEmailNotification(int accountId, int folderSpecialId) {
        ClientNotification notification = null;
 
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, LOG_TAG, "createNewEmailNotification(): " + accountId + ", " + folderSpecialId);
        
        Z7Preferences prefs = PreferencesProvider.forGlobal(context);
        // Alert settings come from global preferences, and each is off when unset.
        boolean lightsEnabled = prefs.getBoolean("checkbox_visual", false);
        boolean sound = prefs.getBoolean("checkbox_beep", false);
        // Vibration needs all three conditions: no call in progress, the preference set and the
        // device's vibrate setting on.
        boolean vibrate = !AppUtility.isInCall(context) &&
                           prefs.getBoolean("checkbox_vibrate", false) && 
                           AppUtility.isVibrateEnabled(context);

        AccountRecord record = ClientAccountManager.findAccountRecord(accountId, context);
    
        if (record != null) {
            final int ico = resources.getProviderIconForSize(record.getNameId(), record.getScope());
            final String accountName = record.getName();
            final String unreadMessage = resources.getString(R.string.notification_unread_message);
    
            // Opens the email action for this account and folder. The title is the account name,
            // and both the message and the ticker are the unread text.
            Intent intent = new Intent("com.valrevio.Z7.ACTION_EMAIL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("account_id", accountId);
            intent.putExtra("from_notification_bar", true);
            intent.putExtra("folder_special_id", folderSpecialId);
            
            notification = newNotification(NotificationType.NEW_EMAIL, accountName, unreadMessage, unreadMessage, intent, ico);
            // Keeps the notification from alerting again each time the manager re-posts it with a
            // higher count.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.sound = sound;
            notification.vibrate = vibrate;
            notification.lightsEnabled = lightsEnabled;
        } else {
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, LOG_TAG, "account not found: " + accountId);
        }
    
        return notification;
    }
    
    /**
     * Creates a new-chat notification.
     * 
     * @param accountID ID of the account to the chat belongs.
     * @param from sender of the chat message.
     * @param notifyMessage Message of the chat.
     * @param chatID ID of the chat.
     * @param showNamesFromContacts Whether to show contact's name from Contacts app.
     * @return The {@link ClientNotification}.
     */
    public ClientNotification createNewChatNotification(int accountID, String from, String notifyMessage, int chatID, boolean showNamesFromContacts) {
        ClientNotification notification = null;
        
        Z7Preferences prefs = PreferencesProvider.forAccount(context, accountID);
        // Nothing is built unless the account's new-message preference is on. Otherwise the method
        // returns null, as it also does when the account record is missing.
        if (prefs.getBoolean("checkbox_new_message_notification", false)) {
            boolean audio = prefs.getBoolean("checkbox_audio_notification", false);
            // Unlike email, chat vibration does not check the device vibrate setting, and lights
            // keep the default of on.
            boolean vibrate = !AppUtility.isInCall(context) && prefs.getBoolean("checkbox_vibrate", false);
            
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, LOG_TAG, "createNewChatNotification(): " + accountID + ", " + from + ", " + notifyMessage + ", " + chatID);
    
            AccountRecord record = ClientAccountManager.findAccountRecord(accountID, context);
    
            if (record != null) {
                final int icon = resources.getProviderIconForSize(record.getNameId(), record.getScope());
    
                if (showNamesFromContacts) {
                    // Replaces the raw sender with a contact display name, which becomes the title
                    // and the ticker prefix; a resolved name with the message hi gives a ticker of
                    // name: hi.
                    from = AddressBookUtils.resolveDisplayName(from, context);
                }
    
                String ticker = from + ": " + notifyMessage;
    
                Intent intent = new Intent("com.valrevio.Z7.ACTION_IM_CHAT");
                // The chat id is stored as a long extra.
                intent.putExtra("chatId", (long)chatID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
                // Using chatID as the id gives each chat its own key and request code.
                notification = buildNotification(chatID, NotificationType.NEW_CHAT, from, notifyMessage, ticker, intent, icon);
                notification.vibrate = vibrate;
                notification.sound = audio;
            } else {
                if (Z7Logger.isLoggable(Level.WARNING))
                    Z7Logger.log(Level.WARNING, LOG_TAG, "account not found: " + accountID);
            }
        }
    
        return notification;
    }
    
    public ClientNotification createAttachmentDownloadNotification(int accountId, int attachmentId, String name, int status, int messageId) {
        Log.i(LOG_TAG, "createAttachmentDownloadNotification(): " + accountId + ", " + attachmentId + ", " + name + ", " + status + ", " + messageId);
        
        int icon = 0;
        String title = null;
        String msg = null;
        String ticker = null;
        
        // Status 1 shows a downloading text with the name put in place of {0}. Status 2 shows a
        // done title with the name as the message. Status 3 shows an out-of-storage error text.
        // Any other status leaves icon 0 and null texts.
        switch (status) {
            case 1:
                int ref = R.string.notification_downloading_text;
                msg = resources.getString(ref).replace("{0}", name);
                
                icon = android.R.drawable.stat_sys_download;
                title = msg;
                ticker = msg;
                break;
            case 2:
                ref = R.string.notification_downloading_done_title;
                final String text = resources.getString(ref);
                
                icon = android.R.drawable.stat_sys_download_done;
                title = text;
                msg = name;
                ticker = text;
                break;
            case 3:
                ref = R.string.user_messages_error_download_attachment_outstorage;
                msg = resources.getString(ref).replace("{0}", name);
                
                icon = android.R.drawable.stat_notify_error;
                title = msg;
                ticker = msg;
                break;
        }
        
        Intent intent = createAttachmentDetailsIntent(attachmentId, messageId);
        ClientNotification notification = buildNotification(attachmentId, NotificationType.DOWNLOADING, title, msg, ticker, intent, icon);
        
        // An in-progress download is ongoing, is not cancelled by a tap or by clearing, and stays
        // silent.
        if (status == 1) {
            notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            
            notification.sound = false;
            notification.vibrate = false;
            notification.lightsEnabled = false;
        }
        
        return notification;
    }

    /**
     * Tapping any download notification opens attachment details for the given attachment and
     * message ids.
     */
    private Intent createAttachmentDetailsIntent(int attachmentId, int messageId) {
        Intent intent = new Intent("com.valrevio.Z7.ACTION_ATTACHMENT_DETAILS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("attachment_pos", attachmentId);
        intent.putExtra("message_id", messageId);
        return intent;
    }
    
    public ClientNotification createReloginNotification(final int accountId) {
        String pToDispatch = null;
        AccountRecord record = ClientAccountManager.findAccountRecord(accountId, context);
        // Enterprise accounts open the IM action; every other account, and an unknown one, opens
        // email.
        if (record != null && record.isEnterprise()) {
            pToDispatch = "com.valrevio.Z7.ACTION_IM";
        } else {
            pToDispatch = "com.valrevio.Z7.ACTION_EMAIL";
        }
        
        Intent intent = new Intent(pToDispatch);
        intent.putExtra("relogin", true);
        intent.putExtra("account_id", accountId);
    
        String msg = resources.getString(R.string.relogin_required);
        // The account name is substituted only when a record exists and the string contains the placeholder.
        if (record != null && msg.indexOf("{0}") >= 0) {
            msg = msg.replace("{0}", record.getName());
        }
        
        ClientNotification notification = newNotification(NotificationType.RELOGIN_REQUIRED, msg, msg, msg, intent, android.R.drawable.stat_notify_error);
        // The relogin notice stays until code removes it: tapping does not cancel it, clear-all
        // skips it, and re-posting does not alert again.
        notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        return notification;
    }
}
