package com.pelvitec.Z7.app.im;

import android.text.Editable;
import android.text.TextWatcher;

/** Enables the search button while the search field holds text. */
class SearchTextWatcher implements TextWatcher {
    final ContactListView owner;

    SearchTextWatcher(ContactListView owner) {
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable s) {
        owner.updateSearchButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
