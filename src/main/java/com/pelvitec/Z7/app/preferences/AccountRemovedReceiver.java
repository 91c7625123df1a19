/*
 * Forwards two broadcast actions to the activity's finishIfAccountRemoved: an account-removed
 * broadcast passes its account_id extra, and a data-wiped broadcast passes 0.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AccountRemovedReceiver extends BroadcastReceiver{
    final PreferenceBaseActivity activity;

    AccountRemovedReceiver(PreferenceBaseActivity activity) {
        this.activity = activity;
    }

    @Override
  public void onReceive(Context c , Intent intent) {
        if (intent.getAction().equals("com.valrevio.Z7.ACCOUNT_REMOVED")){
            // A broadcast with no account_id extra yields -1 here.
            activity.finishIfAccountRemoved(intent.getIntExtra("account_id", -1));
        }
        else if (intent.getAction().equals("com.valrevio.Z7.DATA_WIPED")) {
            activity.finishIfAccountRemoved(0);
        }
    }
}
