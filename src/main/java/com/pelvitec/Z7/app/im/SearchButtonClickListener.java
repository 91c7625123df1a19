package com.pelvitec.Z7.app.im;

import android.view.View;

/** Runs the buddy search from the search button. */
class SearchButtonClickListener implements View.OnClickListener {
    final ContactListView owner;

    SearchButtonClickListener(ContactListView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.search();
    }
}
