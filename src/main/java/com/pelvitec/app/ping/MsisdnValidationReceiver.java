/*
 * Receives the phone-number validation broadcast for the join screen and picks one of three
 * outcomes. Blocked usage shows an error status, an empty number prompts the user, and a present
 * number starts provisioning with it. For any matching broadcast, the pending timeout is cancelled
 * first.
 */
package com.pelvitec.app.ping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

/*package*/ class MsisdnValidationReceiver extends BroadcastReceiver {

    MsisdnValidationReceiver(ProvJoin join) {
        this.join = join;
    }

    ProvJoin join;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored entirely.
        if ("com.valrevio.Z7.MSISDN_VALIDATION_STATE".equals(intent.getAction())) {
            join.cancelPendingTimeout();
            // Missing extras default to not blocked and a null number, and TextUtils.isEmpty
            // treats null like an empty string, so the user is prompted.
            boolean blocked = intent.getBooleanExtra("validation_blocked", false);
            String key = intent.getStringExtra("validation_msisdn");
            if (blocked) {
                Z7Logger.severe("ProvJoin", "Failed msisdn validation blocks usage");
                join.handler.removeMessages(50);
                join.showStatus(R.string.err_text_join_ping_validation);
            } else if (TextUtils.isEmpty(key)) {
                join.promptForPhoneNumber(null);
            } else {
                join.provisionWithNumber(key);
            }
        }
    }

}
