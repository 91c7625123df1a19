/*
 * Asks the user to confirm removing one attachment with a Yes/No dialog built from the adapter's
 * context. On confirmation, the adapter's position callback is passed on to
 * AttachmentRemoveConfirmListener.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.view.View;

import com.valrevio.Z7.R;

class AttachmentRemoveListener implements View.OnClickListener {

    final AttachmentAdapter adapter;
    /**
     * index and fileName are set once in the constructor; the file name is shown in the dialog
     * text.
     */
    int index;
    String fileName;

    public AttachmentRemoveListener(AttachmentAdapter attachmentAdapter, int position, String fileUri) {
        adapter = attachmentAdapter;
        index = position;
        fileName = fileUri;
    }

    @Override
    public void onClick(View view) {
        PositionCallback listener = adapter.listener;
        // Without a position callback nothing could carry out the removal, so no dialog is shown.
        if (adapter.listener == null) {
            return;
        }
        // {0} in the message text is replaced by the file name. Only Yes gets a handler,
        // AttachmentRemoveConfirmListener; No just closes the dialog.
        new AlertDialog.Builder(adapter.context).setTitle(R.string.email_remove_attachment_title).setMessage(
            adapter.context.getString(R.string.email_remove_attachment_message).replace("{0}", fileName)).setPositiveButton(R.string.button_yes,
            new AttachmentRemoveConfirmListener(this, listener)).setNegativeButton(R.string.button_no, null).show();
    }
}
