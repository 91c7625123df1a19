/*
 * Viewer counterpart of the list's folder-list handler: it opens FolderList with settings_mode 1
 * for the account of the message on display.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.FolderList;

class OpenFolderListViewerListener implements DialogInterface.OnClickListener {

    final EmailViewerBase owner;

    OpenFolderListViewerListener(EmailViewerBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, final int sel) {
        Intent intent = new Intent(owner, FolderList.class);
        // The account comes from the message rather than the activity, so message must be loaded
        // by the time the button is clicked.
        intent.putExtra("account_id", owner.message.getAccountId());
        intent.putExtra("settings_mode", 1);
        owner.startActivity(intent);
    }
}
