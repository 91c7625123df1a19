/*
 * Address validator that accepts all text, so the text view never calls fixText to replace what
 * was typed.
 */
package com.pelvitec.Z7.app.email;

import android.widget.AutoCompleteTextView;

class EmailEditorValidator implements AutoCompleteTextView.Validator {

    final EmailEditor editor;

    EmailEditorValidator(EmailEditor editor) {
        this.editor = editor;
    }

    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }

    public boolean isValid(CharSequence charSequence) {
        return true;
    }
}
