/*
 * IntentService that applies a read-state change to one message. onHandleIntent runs on the
 * service's worker thread and accepts only PIVOT_ITEM_UPDATED. handlePivotItemUpdate gets a
 * MessageController from a session for the id, folder and account, then marks the message read or
 * unread.
 */
package com.pelvitec.Z7.app.timescape;

import android.app.IntentService;
import android.content.Intent;

import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MessageController;

public class TimescapeBroadcastHandlerService extends IntentService {

    public TimescapeBroadcastHandlerService() {
        super("TimescapeBroadcastHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valrevio.Z7.PIVOT_ITEM_UPDATED".equals(action)) {
                handlePivotItemUpdate(intent);
            }
        }
    }
    
    private void handlePivotItemUpdate(final Intent intent) {
        final int id = intent.getIntExtra("message_id", 0);
        final int accountId = intent.getIntExtra("account_id", 0);
        final int folderId = intent.getIntExtra("folder_id", 0);
        // Missing extras default to 0, so an absent or non-positive id, account or folder drops
        // the request.
        if (id <= 0 || accountId <= 0 || folderId <= 0) {
            return;
        }
    
        final MessageController messageController = 
                ((ClientApplication) getApplication()).createImSession(this).sync(
                        new EmailRef(id, folderId, accountId));
        
        // A missing "is_read" extra counts as false, so the message is marked unread.
        final boolean markRead = intent.getBooleanExtra("is_read", false);
        if (markRead) {
            messageController.markRead();
        } else {
            messageController.markUnread();
        }
    }
}
