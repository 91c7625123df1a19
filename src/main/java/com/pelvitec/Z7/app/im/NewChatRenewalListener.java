/*
 * Dialog button listener that opens the subscription renewal screen from the new chat activity and
 * expects a result back.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

/**
 * Dialog listener to start the subscription renewal activity.
 */
class NewChatRenewalListener implements DialogInterface.OnClickListener {
    final NewChatActivity activity;

    NewChatRenewalListener(final NewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Intent intent = new Intent(activity, ProvSubscriptionRenewal.class);
        // Request code 2 is the code the activity's onActivityResult receives for this screen's
        // result.
        activity.startActivityForResult(intent, 2);
    }
}
