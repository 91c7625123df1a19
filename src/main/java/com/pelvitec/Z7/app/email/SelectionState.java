package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.CompoundButton;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulate the logic for storing and managing selected
 * emails
 *
 */
class SelectionState implements Handler.Callback, CompoundButton.OnCheckedChangeListener {

  public static final String TAG = "SelectionState";

  /**
   * Message identifier for the delayed selection validation
   */
  private static final int WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST = 1;

  private Context mContext;
  private Handler mHandler;
  private boolean mIsEnabled = false;
  private Set<PIMItemId> mSelectedEmails = new HashSet<PIMItemId>();
  private SelectionListener mSelectionListener = null;
  private long mSelectionValidationTimestamp;

  private static final String[] PROJECTION = new String[] {
    "account_id",
    "folder_id", 
    "_id"
  };

  /**
   * Construct a new instance of the selection state
   *
   * @param context Context used to validate selections
   */
  public SelectionState(Context context) {
    mContext = context;
    // Handler(this) binds to the looper of the constructing thread, so validation runs on that
    // thread.
    mHandler = new Handler(this);
  }

  /**
   * Is selection enabled?
   * @return true if enabled, otherwise false
   */
  public boolean isEnabled() {
    return mIsEnabled;
  }

  /**
   * Set if selection is enabled
   * @param enabled
   */
  public void setEnabled(boolean enabled) {
    mIsEnabled = enabled;
  }

  /**
   * Set a listener for changes to the list of selected items
   * @param listener
   */
  public void setSelectionListener(SelectionListener listener) {
    mSelectionListener = listener;
  }

  /**
   * Invokes the listener if there is one registered
   */
  private void notifySelectionChanged() {
    if (mSelectionListener != null) {
      mSelectionListener.onChanged();
    }
  }

  /**
   * Clear a selection from the list
   * @param email The email item id
   */
  public void clearSelection(PIMItemId email) {
    mSelectedEmails.remove(email);
    notifySelectionChanged();
  }

  /**
   * Remove a collection of selections
   * @param emails The collection to remove
   */
  public void clearSelections(Collection<PIMItemId> emails) {
    // An empty collection returns without notifying the listener.
    if (emails.size() == 0) {
      return;
    }
    mSelectedEmails.removeAll(emails);
    notifySelectionChanged();
  }

  /**
   * Clear the entire list of selected emails
   */
  public void clearSelections() {
    mSelectedEmails.clear();
    notifySelectionChanged();
  }

  /**
   * Is a particular email id selected?
   * @param email The email item id
   * @return true if selected, otherwise false
   */
  public boolean isSelected(PIMItemId email) {
    return mSelectedEmails.contains(email);
  }

  /**
   * Are there any selections?
   * @return true if at least one email is selected, otherwise false
   */
  public boolean hasSelections() {
    return !mSelectedEmails.isEmpty();
  }

  /**
   * Get the current list of selected emails
   * as an array of email item ids
   * 
   * @return An array of email item ids
   */
  public PIMItemId[] getSelectedEmails() {
    // Array order follows HashSet iteration, not the order of selection.
    PIMItemId[] array = new PIMItemId[mSelectedEmails.size()];
    int i = 0;
    for (PIMItemId e : mSelectedEmails) {
      array[i++] = e;
    }
    return array;
  }

  /**
   * Check that we still have valid selected items.
   * Used to flush out deleted items that we had selected
   */
  public void checkSelectedItemsStillExist() {
    // At most one check is pending at a time, and checks start at least 1000 ms apart. If the last
    // validation started 300 ms ago, wait is 700. If it started 1500 ms ago, wait is clamped to 0.
    // While the timestamp is still 0, the first check runs at once.
    if (!mSelectedEmails.isEmpty() && !mHandler.hasMessages(WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST)) {
      long spent = System.currentTimeMillis() - mSelectionValidationTimestamp;
      long wait = 1000 - spent;
      if (wait < 0) {
        wait = 0;
      }
      Z7Logger.v(TAG, "selection check requested, time until next check: " + wait);
      mHandler.sendEmptyMessageDelayed(WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST, wait);
    }
  }

  /**
   * Handle a message that was scheduled on the local handler
   */
  @Override
  public boolean handleMessage(Message msg) {
    boolean handled = true;
    switch (msg.what) {
      case WHAT_CHECK_SELECTED_ITEMS_STILL_EXIST:
        validateSelections();
        break;

      default:
        handled = false;
        break;
    }
    return handled;
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    // The checkbox tag must hold the PIMItemId; any other tag makes this cast throw.
    PIMItemId eid = (PIMItemId) buttonView.getTag();

    Z7Logger.v(TAG, "onChecked " + isChecked + " for email " + eid);
    if (isChecked) {
      mSelectedEmails.add(eid);
    } else {
      mSelectedEmails.remove(eid);
    }

    notifySelectionChanged();
  }

  /**
   * Validate the current list of emails held in the selection.
   * Ensure that all items are actually found in the database,
   * remove those not found.
   */
  private void validateSelections() {
    // Set before the empty check, so even an empty run restarts the 1000 ms spacing.
    mSelectionValidationTimestamp = System.currentTimeMillis();

    if (mSelectedEmails.size() == 0) {
      return;
    }
    // A copy, so the rows found can be struck off without touching the live selection. What
    // remains are the missing items.
    Set<PIMItemId> selectedMessages = new HashSet<PIMItemId>(mSelectedEmails);

    // One placeholder per item, matched on row id only. With three items the clause is "_id=? OR
    // _id=? OR _id=?".
    StringBuilder where = new StringBuilder();
    String[] args = new String[selectedMessages.size()];
    int i = 0;
    for (PIMItemId item : selectedMessages) {
      if (where.length() > 0) {
        where.append(" OR ");
      }
      where.append("_id").append("=?");
      args[i++] = String.valueOf(item.getId());
    }

    Cursor cursor = null;

    try {
      cursor = mContext.getContentResolver().query(Emails.emailsUri, PROJECTION, where.toString(), args, null);
      if (cursor != null) {
        int count = cursor.getCount();
        Z7Logger.v(TAG, "cursor size: " + count);
        if (count == 0) {
          // No rows means none of the selected emails still exist.
          clearSelections();
        } else if (count < selectedMessages.size() && cursor.moveToFirst()) {
          do {
            selectedMessages.remove(new PIMItemId(cursor));
          } while (cursor.moveToNext());
          Z7Logger.i(TAG, selectedMessages.size() + " of the selected items have been removed, clear these selections");
          clearSelections(selectedMessages);
        }
      }
    } finally {
      // The cursor is closed even if the query or the iteration throws.
      if (cursor != null) {
        cursor.close();
      }
    }
    long timespan = System.currentTimeMillis() - mSelectionValidationTimestamp;
    Z7Logger.d("SelectionState", "Checking selected items took " + timespan + "ms");
  }
}
