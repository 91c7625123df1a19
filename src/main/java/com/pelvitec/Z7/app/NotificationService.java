/*
 * Turns the app's notification broadcasts into client notification changes, handled one intent at
 * a time on the IntentService worker thread. onHandleIntent dispatches on the action: some
 * branches build a ClientNotification through the manager's NotificationFactory, which is posted
 * with addNotification at the end. Other branches directly remove existing notifications for the
 * account. The static notificationActions set holds the same eight action strings this dispatch
 * tests, and NotificationReceiver uses it to decide what to forward here.
 */
package com.pelvitec.Z7.app;

import android.app.IntentService;
import android.content.Intent;

import com.pelvitec.Z7.app.notification.ClientNotification;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.app.notification.NotificationFactory;
import com.pelvitec.Z7.app.notification.NotificationType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class NotificationService extends IntentService {

	/**
	 * Filled in the static block below; NotificationReceiver checks incoming actions against it.
	 */
	public static final Set notificationActions
									= new HashSet();
	static {
        notificationActions.add("com.valrevio.Z7.EMAIL_RECEIVED");
        notificationActions.add("com.valrevio.Z7.ACCOUNT_REMOVED");
        notificationActions.add("com.valrevio.Z7.IM_RECEIVED");
        notificationActions.add("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED");
        notificationActions.add("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED");
        notificationActions.add("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED");
        notificationActions.add("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED");
        notificationActions.add("com.valrevio.Z7.ACCOUNT_STATUS_UPDATED");
	}

	/***
	 * Default constructor.
	 * <p>Used by Android framework on startup.
	 */
	public NotificationService() {
		// The string names the IntentService worker thread.
		super("NotificationReceiverService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
        int accountId = intent.getIntExtra("account_id", -1);
        if (Z7Logger.isLoggable(Level.INFO)) {
    		Z7Logger.log(Level.INFO, "NotificationReceiverService",
    				"onHandleIntent, action=" + action + ", accountId="+ accountId);
    	}
        // Stays null in the branches that only remove or skip, so the final addNotification runs
        // only when a branch built a notification.
        ClientNotification clientNotification = null;
        ClientNotificationManager manager 
        					= ClientNotificationManager.getInstance(getApplicationContext());
        NotificationFactory factory = manager.getFactory();
        if ("com.valrevio.Z7.EMAIL_RECEIVED".equals(action)) {
        	int folderSpecialId = intent.getIntExtra("folder_special_id", -1);
        	// Holds the negation of the "is_read" extra, so it is true when that extra is false or
        	// missing.
        	boolean isRead = !(intent.getBooleanExtra("is_read", false));
        	if (Z7Logger.isLoggable(Level.INFO)) {
	    		Z7Logger.log(Level.INFO, "NotificationReceiverService",
	                    "onReceive(): folder: " + folderSpecialId);
	    	}
        	// check for Inbox folder
            if ((isRead) && (folderSpecialId == 1)) {
            	// Only such messages in special folder 1 get a notification; for example, mail
            	// with folder_special_id 3, or with "is_read" true, is skipped.
            	clientNotification
            		= factory.createNewEmailNotification(accountId, folderSpecialId);
	    	} else {
	    		if (Z7Logger.isLoggable(Level.FINE)) {
		    		Z7Logger.log(Level.FINE, "NotificationReceiverService",
		    				"onReceive(): skipping non-Inbox email notification");
		    	}
	    	}
		} else if ("com.valrevio.Z7.ACCOUNT_REMOVED".equals(action)) {	
			// Clears every notification of the removed account; nothing is added.
			manager.removeNotifications(accountId);		
		} else if ("com.valrevio.Z7.IM_RECEIVED".equals(action)) {
			String screenName = intent.getStringExtra("email");
	    	// The "buddy_id" extra, defaulting to 0, is what the factory receives as its
	    	// unread-count argument.
	    	int unreadMessagesCount = intent.getIntExtra("buddy_id", 0);
	    	String lastMessage = intent.getStringExtra("message");	
	    	boolean isNewChatMessage 
	    						= intent.getBooleanExtra("is_ping_chat", false);	
	    	clientNotification
	    		= factory.createNewChatNotification(accountId, screenName, 
	    										 lastMessage, unreadMessagesCount,
	    										 isNewChatMessage);
	    } else if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED".equals(action)) {
        	// The three download states share attachmentNotification, which maps the action to its
        	// type code a second time.
        	clientNotification = attachmentNotification(intent, factory);
        } else if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED".equals(action)) {
        	clientNotification = attachmentNotification(intent, factory);
        } else if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED".equals(action)) {
        	clientNotification = attachmentNotification(intent, factory);
        } else if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED".equals(action)) {
        	int attachmentId = intent.getIntExtra("attachment_id", 0);
        	// Cancel builds nothing; it removes the DOWNLOADING notification keyed by account and
        	// attachment id.
        	manager.removeNotification(accountId,
        								NotificationType.DOWNLOADING,
        								attachmentId);
        } else if ("com.valrevio.Z7.ACCOUNT_STATUS_UPDATED".equals(action)) {
   	 		byte accountStatus = intent.getByteExtra("account_status", (byte)0);
   	 		// Status 4 creates a relogin notification. Any other status, including the default 0
   	 		// when the extra is missing, removes an existing RELOGIN_REQUIRED notification.
   	 		if (accountStatus == 4) {
   	 			clientNotification = factory.createReloginNotification(
   	 															accountId);
   	 		} else {
   	 			manager.removeNotification(accountId,
   	 									NotificationType.RELOGIN_REQUIRED);
   	 		}
        } else {
        	Z7Logger.finest("NotificationReceiverService", 
        					"Intent with action " + action + " ignored");
        }
        if (clientNotification != null) {
        	manager.addNotification(accountId, clientNotification);
        }
	}
	
	/**
	 * Maps STARTED to 1, COMPLETED to 2 and FAILED to 3, then builds the download notification
	 * from the account, attachment, message text and message id extras. Any other action leaves
	 * type 0 and returns null, which onHandleIntent does not post.
	 */
	private ClientNotification attachmentNotification(Intent intent,
			NotificationFactory factory) {
		String action = intent.getAction();
		int type = 0;
		if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED".equals(action)) {
			type = 1;
		} else if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED".equals(action)) {
			type = 2;
		} else if ("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED".equals(action)) {
			type = 3;
		}
		if (type != 0) {
			return factory.createAttachmentDownloadNotification(
					intent.getIntExtra("account_id", 0),
					intent.getIntExtra("attachment_id", 0),
					intent.getStringExtra("message"),
					type,
					intent.getIntExtra("message_id" , 0));
		} else {
			return null;
		}
	}
}
