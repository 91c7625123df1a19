package com.pelvitec.Z7.app.im;

import android.text.Editable;
import android.text.TextWatcher;

/** Enables the send button while the chat input holds text. */
class InputTextWatcher implements TextWatcher {
    final ChatView chatView;

    InputTextWatcher(ChatView chatView) {
        this.chatView = chatView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        chatView.updateSendButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
