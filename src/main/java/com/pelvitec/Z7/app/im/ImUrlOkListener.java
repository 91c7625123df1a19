/*
 * OK listener for a chat request. It opens the recipient's buddy in the account's content store
 * and starts the chat activity when a usable intent exists. It then closes the dialog and finishes
 * with RESULT_OK.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * DialogInterface listener to send IM.
 */
class ImUrlOkListener implements DialogInterface.OnClickListener {
    final ImUrlActivity activity;
    final int accountId;

    ImUrlOkListener(ImUrlActivity activity, int accountId) {
        this.activity = activity;
        this.accountId = accountId;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.clientApp.getContentStore(accountId).buddy(activity.recipient).open(null);
        Intent intent = activity.buildChatIntent(activity.providerName, activity.recipient);
        // An intent that is null, lacks accountId or has it as 0 is not started, yet the activity
        // still finishes with RESULT_OK.
        if (intent != null && intent.getIntExtra("accountId", 0) != 0) {
            activity.startActivity(intent);
        }

        dialog.dismiss();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
