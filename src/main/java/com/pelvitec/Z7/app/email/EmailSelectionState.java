/*
 * Tracks which emails the user has checked in a list and prunes selections whose messages have
 * left the email store. Checkbox changes arrive through onCheckedChanged and edits through the
 * deselect and clear methods, and each change notifies the single SelectionListener. scheduleCheck
 * posts at most one delayed message, spaced at least a second after the last check. handleMessage
 * then runs checkSelectedItems, which queries the selected ids and deselects any that return no
 * row.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.CompoundButton;

import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class EmailSelectionState implements Handler.Callback, CompoundButton.OnCheckedChangeListener {
	/**
	 * Only the columns from which an EmailRef is rebuilt in checkSelectedItems are fetched.
	 */
	private static final String[] projection = { "account_id", "folder_id", "_id" };
	private boolean selectionMode = false;
	/**
	 * Holds EmailRef values, so membership depends on EmailRef equality and hashing.
	 */
	private Set selected = new HashSet();
	private SelectionListener listener = null;
	private long lastCheckTime;
	private Handler handler;
	private Context context;
	
	
	public EmailSelectionState(Context context) {
		this.context = context;
		// The Handler is bound to the Looper of the constructing thread, so this must be created
		// on a thread with a Looper, such as the UI thread.
		this.handler = new Handler(this);
	}
	
	public boolean isSelectionMode() {
		return selectionMode;
	}
	
	public void setSelectionMode(boolean mode) {
		selectionMode = mode;
	}
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	private void notifyListener() {
		if(listener != null)
			listener.onChanged();
	}
	
	public void deselect(EmailRef email) {
		selected.remove(email);
		notifyListener();
	}

	public void deselectAll(Collection items) {
		// An empty collection changes nothing, so the listener is not notified.
		if(items.size() != 0) {
			selected.removeAll(items);
			notifyListener();
		}
	}
	
	public void clearSelection() {
		selected.clear();
		notifyListener();
	}
	
	public boolean isSelected(EmailRef email) {
		return selected.contains(email);
	}
	
	public boolean hasSelection() {
		return !selected.isEmpty();
	}
	
	/**
	 * Returns a snapshot array in the set's iteration order, which is unspecified for a HashSet.
	 */
	public EmailRef[] getSelected() {
		EmailRef[] items = new EmailRef[selected.size()];
		int index = 0;
		for(Iterator it = selected.iterator(); it.hasNext();) {
			items[index++] = (EmailRef)it.next();
		}
		return items;
	}

	public void scheduleCheck() {
		// With nothing selected there is nothing to verify, so no message is posted.
		if(selected.size() == 0)
			return;
		
		if(!handler.hasMessages(1)) {
			// Throttles checks to one per second. If the last check was 300 ms ago, the wait is
			// 700 ms; after more than 1000 ms it clamps to 0 and the check runs as soon as
			// possible. An already pending message absorbs repeated requests.
			long timeLeft= 1000 - (System.currentTimeMillis() - lastCheckTime);
			if(timeLeft < 0)
				timeLeft = 0;
			Z7Logger.finest("SelectionState", "selection check requested, time until next check: " + timeLeft);
			handler.sendEmptyMessageDelayed(1, timeLeft);
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		boolean ok = false;
		switch (msg.what) {
			case 1:
				checkSelectedItems();
				ok = true;
				break;
		}
		return ok;
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton item, boolean isChecked) {
		// The button's tag must be the EmailRef of its row. A null tag is added to or removed from
		// the set like any other value.
		EmailRef email = (EmailRef)item.getTag();
		Z7Logger.finest("SelectionState", "onChecked "+isChecked+" for email "+email);
		if(isChecked)
			selected.add(email);
		else
			selected.remove(email);
		
		notifyListener();
	}

	
	/**
	 * some selected items might no longer exist, drop their selections
	 */
	private void checkSelectedItems() {
		// update time stamp
		lastCheckTime = System.currentTimeMillis();

		if(selected.size() == 0)
			return;
		
		// Works on a copy, so the found rows can be removed from it without touching the live
		// selection.
		Set items = new HashSet(selected);
		
		StringBuilder query = new StringBuilder();
		String[] args = new String[items.size()];
		int count = 0;
		
		for(Iterator it = items.iterator(); it.hasNext(); count++) {
			EmailRef email = (EmailRef)it.next();
			if(query.length() > 0)
				query.append(" OR ");
			// Builds one "_id=?" term per selected email, joined with OR. Three selections give
			// "_id=? OR _id=? OR _id=?" with three message-id arguments.
			query.append("_id").append("=?");
			args[count] = String.valueOf(email.getMessageId());
		}
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Emails.emailsUri, projection, query.toString(), args, null);
			if(cursor != null) {
				int size = cursor.getCount();
				Z7Logger.finest("SelectionState", "cursor size: "+size);
				// No rows means none of the selected messages still exists.
				if(size == 0) {
					// all items are unselected
					clearSelection();
				}
				else {
					// Only when fewer rows come back than ids were asked for are the survivors
					// removed from the copy. What is left is then deselected, which relies on an
					// EmailRef built from a row equalling the selected one.
					if(size < items.size() && cursor.moveToFirst()) {
						// remove remaining emails from set
						do {
							EmailRef email = new EmailRef(cursor);
							items.remove(email);
						}
						while(cursor.moveToNext());
						Z7Logger.info("SelectionState", items.size()+" of the selected items have been removed, clear these selections");
						// all items removed from the current selection
						deselectAll(items);
					}
				}
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		Z7Logger.fine("SelectionState", "Checking selected items took "+(System.currentTimeMillis() - lastCheckTime)+"ms");
	}
}
