/*
 * When an attachment is removed, passes its index and the editor's message URI to the selected
 * account's engine.
 */
package com.pelvitec.Z7.app.email;

class EditorAttachmentRemoveCallback implements PositionCallback {

    final EmailEditor editor;

    EditorAttachmentRemoveCallback(EmailEditor editor) {
        this.editor = editor;
    }

    public void onRemove(int index) {
        int accountId = editor.getSelectedAccountId();
        editor.accountManager.getEngine(accountId).setUriState(editor.messageUri, index);
    }
}
