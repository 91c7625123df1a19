package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

class ContactSearchItemClickListener implements AdapterView.OnItemClickListener {
    final ContactListView view;
    ContactSearchItemClickListener(ContactListView v) {
        view = v;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The list is paused and the keyboard hidden before the chat opens. The row id from the
        // search adapter is what openChatById receives.
        view.onPause();
        // Hide the keyboard
        view.hideKeyboard(view.searchEdit);
        // Open the chat window for the selected id
        view.openChatById(id);
        // Clear the search edit so it is empty for next time
        view.searchEdit.setText("");
    }
}
