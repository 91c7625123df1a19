package com.pelvitec.Z7.app.email;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.valrevio.Z7.R;

/**
 * Watches the editor's body, subject and recipient fields and enables the send button while any
 * recipient field holds text. Recipients that are set but not valid are still caught by the
 * editor's send action.
 */
class EmailEditorTextWatcher implements TextWatcher {

    private static final int[] RECIPIENT_IDS = {R.id.to_auto_complete, R.id.cc_auto_complete, R.id.bcc_auto_complete};

    final EmailEditor editor;

    EmailEditorTextWatcher(EmailEditor editor) {
        this.editor = editor;
    }

    public void afterTextChanged(Editable s) {
        View sendButton = editor.findViewById(R.id.send);
        if (sendButton == null) {
            return;
        }

        boolean hasRecipient = false;
        for (int id : RECIPIENT_IDS) {
            View view = editor.findViewById(id);
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                hasRecipient = true;
                break;
            }
        }
        sendButton.setEnabled(hasRecipient);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
