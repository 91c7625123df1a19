/*
 * Closes the editor after a send or save finishes, logging a failure. On success, when the
 * editor's originalAction is nonzero, it first sets the sync mode of the original message's folder
 * to the mode resolved from that action.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.shared.Z7Logger;

class EmailEditorSaveCallback implements Callback {

    final EmailEditor editor;
    final MailService mailService;

    EmailEditorSaveCallback(EmailEditor editor, MailService mailService) {
        this.editor = editor;
        this.mailService = mailService;
    }

    public void onResult(Object result) {
        handleResult((Boolean)result);
    }

    public void handleResult(Boolean success) {
        int action;

        // A null result is unboxed here and throws NullPointerException.
        if (!success) {
            Z7Logger.severe("EmailEditor", "mail not sent/saved.");
            editor.finish();
            return;
        }

        // successful
        if (editor.originalAction != 0) {
            action = editor.resolveActionMode(editor.originalAction);
            mailService.getFolder(editor.originalMessageId, editor.folderId).setSyncMode(action);
        }
        editor.finish();
    }
}
