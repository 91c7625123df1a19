/*
 * Dialog button handler that opens FolderList for the list's current account, passing account_id
 * and settings_mode 1, whatever button was pressed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.FolderList;

class OpenFolderListListener implements DialogInterface.OnClickListener {

    final EmailListActivity activity;

    OpenFolderListListener(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, final int sel) {
        Intent intent = new Intent(activity, FolderList.class);
        intent.putExtra("account_id", activity.accountId);
        intent.putExtra("settings_mode", 1);
        activity.startActivity(intent);
    }
}
