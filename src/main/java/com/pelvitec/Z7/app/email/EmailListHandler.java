/*
 * Handles UI-thread messages for the email list. Code -2 shows the send/receive started toast.
 * Code -1 marks mail checking as enabled again and registers the handler for code 71. Code 71
 * reacts to special folder changes: it looks up the local folder id for the current account and
 * special id, then reopens the folder through an EmailFront parent if there is one, or switches
 * folder in place. After handling code 71, the handler registers for it again.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Event and message handler.
 */
class EmailListHandler extends Handler {

    final EmailListActivity activity;

    EmailListHandler(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // send/receive started
            case -2:
                Toast.makeText(activity, activity.getString(R.string.settings_send_receive_start),
                    Toast.LENGTH_SHORT).show();
                break;

            // send/receive check interval elapsed
            case -1:
                activity.callbackRegistry.registerCallback(71, activity.uiHandler);
                Z7Logger.finest("EmailListActivity", "Set ENABLE_CHECK_MAIL = true ");
                activity.checkEnabled = true;
                break;

            // special folder identifiers may have changed
            case 71:
                // Only events for this list's account count, and only when the list shows a
                // special folder, meaning folderSpecialId is not 0.
                if (msg.arg1 == activity.accountId && activity.folderSpecialId != 0) {
                    String[] pjn = { BaseColumns._ID };
                    // For example, account 3 with special id 2 gives the selection "account_id=3
                    // AND special_id=2"; the first row's _ID is the new local folder id.
                    String sn = "account_id=" + activity.accountId + " AND special_id=" + activity.folderSpecialId;
                    Cursor cn = activity.getContentResolver().query(Folders.foldersUri, pjn, sn, null, null);
                    try {
                        if (cn != null && cn.moveToFirst()) {
                            int rn = cn.getInt(0);
                            Z7Logger.info("EmailListActivity", "Special folder identifiers changed");
                            Activity parent = activity.getParent();
                            if (parent instanceof EmailFront) {
                                // Properly changing local account and folder ids
                                ((EmailFront) parent).openFolderInList(activity.accountId, rn,
                                    activity.folderSpecialId, activity.folderName);
                            } else {
                                activity.switchFolder(rn, activity.folderSpecialId, activity.folderName);
                            }
                        } else {
                            Z7Logger.severe("EmailListActivity", "Failed to obtain local id of "
                                    + activity.folderSpecialId + " folder");
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even if opening the
                        // folder throws.
                        if (cn != null) {
                            cn.close();
                        }
                    }
                }
                activity.callbackRegistry.registerCallback(71, activity.uiHandler);
                break;

            default:
                break;
        }
    }
}
