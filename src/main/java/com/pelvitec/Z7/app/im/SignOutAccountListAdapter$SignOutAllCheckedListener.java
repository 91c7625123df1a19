package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.widget.CompoundButton;

/**
 * This may be confusing, but if you think about it you'll ge it.
 * The all checked listener is fired from an checked listener that
 * is attached to the first item in a list adapter.
 * So it will be fired from the adapter and assuming that the adapter
 * is first defined and then the listener is attached from it, the
 * listener will have access to the outer class (adapter) like so.
 *
 */
public final class SignOutAccountListAdapter$SignOutAllCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final SignOutAccountListAdapter outer;
    private SignOutAccountListAdapter listAdapter;

    public SignOutAccountListAdapter$SignOutAllCheckedListener(SignOutAccountListAdapter outer,SignOutAccountListAdapter listAdapter) {
        this.outer = outer;
        this.listAdapter = listAdapter;
    }

    /**
     * Records the ALL row's state and copies it to every other row. The list is redrawn because
     * other rows read their boxes from the array only in getView. OK is enabled only while ALL is
     * checked.
     */
    @Override
    public void onCheckedChanged(final CompoundButton check, final boolean selected) {        
        SignOutAccountListAdapter.access$600(listAdapter, check, selected);
        SignOutAccountListAdapter.access$700(listAdapter, selected);
        listAdapter.notifyDataSetChanged();
        outer.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selected);
    }

}
