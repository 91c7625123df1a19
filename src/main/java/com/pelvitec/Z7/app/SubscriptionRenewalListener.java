/*
 * Dialog button handler that opens the subscription renewal screen. It builds an explicit intent
 * for ProvSubscriptionRenewal from the stored activity and starts it. It does not dismiss the
 * dialog or finish the activity itself.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

final class SubscriptionRenewalListener implements DialogInterface.OnClickListener {

    final Activity activity;

    SubscriptionRenewalListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent subscriptionRenewalIntent = new Intent(activity, ProvSubscriptionRenewal.class);
        activity.startActivity(subscriptionRenewalIntent);
    }

}
