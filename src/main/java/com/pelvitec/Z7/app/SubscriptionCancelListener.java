/*
 * Cancel listener for a subscription status dialog. It first reports the cancellation to
 * SubscriptionStatus with the activity. It then finishes the activity, but only if it was built
 * with finishOnCancel true.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class SubscriptionCancelListener implements DialogInterface.OnCancelListener {

    final Activity activity;
    final boolean finishOnCancel;

    SubscriptionCancelListener(Activity activity, boolean finishOnCancel) {
        this.activity = activity;
        this.finishOnCancel = finishOnCancel;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SubscriptionStatus.onStatusDialogCanceled(activity);
        if (finishOnCancel) {
            activity.finish();
        }
    }

}
