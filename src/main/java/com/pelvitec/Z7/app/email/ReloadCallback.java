/*
 * Selection listener that updates the list's multiselect footer each time the selection changes.
 */
package com.pelvitec.Z7.app.email;

class ReloadCallback implements SelectionListener {

    final EmailListActivity activity;

    ReloadCallback(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onChanged() {
        activity.updateMultiselectFooter();
    }
}
