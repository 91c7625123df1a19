package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/** In the custom presence dialog, the message is editable only for an available presence. */
class PresenceSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ContactListView view;
    final EditText text;

    PresenceSpinnerListener(ContactListView view, EditText text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        PresenceItem item = (PresenceItem) parent.getItemAtPosition(position);
        text.setEnabled(PresenceHelper.isPresenceAvailable(item.getItemId()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
