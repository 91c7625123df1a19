package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Emails;

/**
 * Shows a wait dialog while the viewer's current message is expected to leave a folder, and
 * watches that message's row to know when it has. startQuery resets any earlier watch, shows the
 * dialog and registers on a managed cursor of the message's folder_id. onChange re-queries the row
 * and calls reset once the folder differs from the one given or the row is gone. reset unregisters
 * and closes the cursor, requeries the viewer's list, reselects its message and dismisses the
 * dialog.
 */
class WaitCursorObserver extends ContentObserver {
	private final int folderId;
	private Dialog waitDialog;
	private Cursor cursor;
	private boolean registered;
	final EmailViewerBase viewer;
	

	public WaitCursorObserver(EmailViewerBase base, int folderId) {
        // Using the viewer's handler delivers onChange on that handler's thread.
        super(base.handler);
		viewer = base;
        this.folderId = folderId;
    }

    
	public void startQuery(long messageId) {
		// reset always leaves waitDialog null, so each call builds and shows a fresh dialog.
		reset();
        if (waitDialog == null) {
        	waitDialog = new Dialog(viewer, R.style.Z7_Theme_TransParentDialog);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setContentView(R.layout.dialog_wait);
            // The cancel button is hidden, so the dialog goes away only through reset.
            waitDialog.findViewById(R.id.cancel_button).setVisibility(View.GONE);
    		TextView t = (TextView) waitDialog.findViewById(R.id.message);
    		t.setText(R.string.prov_one_moment);
            waitDialog.show();
        }
        // check the folder the message belongs to
        cursor = viewer.managedQuery(Emails.emailsUri, new String[] {"folder_id"}, "_id=?", new String[] {Long.toString(messageId)}, null);
        // The observer is registered only when the message row exists. Otherwise the dialog stays
        // up until reset is called from outside.
        if(cursor.getCount() != 0) {
        	cursor.registerContentObserver(this);
        	registered = true;
        }
    }    
    
    /**
     * True from startQuery until the next reset.
     */
    public boolean isWaiting() {
    	return waitDialog != null;
    }
    
    public void reset() {
    	if(cursor != null) {
    		// registered guards the unregister call, because a cursor that found no row was never
    		// registered.
    		if(registered)
    			cursor.unregisterContentObserver(this);
    		registered = false;
    		// The cursor is released from the activity's management before closing, so the
    		// activity does not later requery or close it again.
    		viewer.stopManagingCursor(cursor);
    		cursor.close();
    		cursor = null;
    	}
    	// Runs even when no watch was active, so reset always refreshes the viewer's list and its
    	// selected message.
    	viewer.cursor.requery();
    	viewer.selectMessage(viewer.message.getId());
    	if(waitDialog != null) {
    		waitDialog.dismiss();
    		waitDialog = null;
    	}
    }
    
    @Override
    public void onChange(boolean selfChange) {
    	if(cursor != null) {
    		// check the folder with the watched values
    		cursor.requery();
    		if(cursor.moveToFirst()) {
    			// Column 0 is folder_id. A value that differs from the folder given at
    			// construction means the message now lives elsewhere.
    			if(cursor.getInt(0) != folderId ) {
    				// the message was moved
    				reset();
    			}
    		}
    		else {
    			// the message disappeared
    			reset();
    		}
    	}
    	super.onChange(selfChange);
    }
}
