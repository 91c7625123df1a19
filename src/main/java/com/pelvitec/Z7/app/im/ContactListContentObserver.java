/*
 * Content observer for the contact list activity. Each change requeries the activity's cursor,
 * passes the first row's presence to the activity, and compares the stored IM mode with the row's
 * mode column. When AppUtility reports an account type change, it dismisses the progress dialog.
 * If the new mode is 7, it also queues a ContactListRefreshTask on the UI thread.
 */
package com.pelvitec.Z7.app.im;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Refreshes the activity's cursor and sets the presence.
 */
public class ContactListContentObserver extends ContentObserver {
    final ContactListActivity activity;
    public ContactListContentObserver(ContactListActivity ctx, Handler h) {
        super(h);
        activity = ctx;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Z7Logger.finest("ContactListContentObserver", "onChange");
        // The current mode is saved first so it can be compared with the mode column of the
        // requeried row.
        int oldImMode = activity.imMode;

        activity.cursor.requery();
        // If the cursor is empty after requery, only the error is logged; presence and mode are
        // left untouched.
        if(activity.cursor.moveToFirst()) {
            activity.updatePresence(activity.cursor);

            int newMode = activity.cursor.getInt(activity.imModeColumn);
            // See if the account type has changed
            if(AppUtility.isAccountTypeChange(oldImMode, newMode)) {
                activity.dismissProgressDialog();

                if(newMode == 7) {
                    // The task reads the activity cursor and switches the parent tab, so it runs
                    // on the UI thread while the cursor is still on its first row.
                    activity.runOnUiThread(new ContactListRefreshTask(this));
                }
            }
        } else {
            Z7Logger.severe("ContactListContentObserver", "Invalid cursor");
        }
    }
}
