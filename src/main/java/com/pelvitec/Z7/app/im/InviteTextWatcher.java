package com.pelvitec.Z7.app.im;

import android.text.Editable;
import android.text.TextWatcher;

/** Enables the invite button while the entered address is valid for the account's network. */
class InviteTextWatcher implements TextWatcher {
    final AddContactActivity activity;

    InviteTextWatcher(AddContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.inviteButton != null) {
            activity.inviteButton.setEnabled(activity.isValidEmail(s.toString().trim()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
