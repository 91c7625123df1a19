/*
 * Closes the email account settings activity when a message with what 80 arrives and its arg1
 * matches that activity's account id; every message is logged at finest level first.
 */
package com.pelvitec.Z7.app.preferences;

import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.shared.Z7Logger;

class AccountRemovedHandler extends Handler{
    final EmailAccountPreferencesActivity activity;

    AccountRemovedHandler(EmailAccountPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg){
        Z7Logger.finest("EmailAccountPreferencesActivity", "handler:" + msg);
        // Messages with another code or for another account are ignored.
        if(msg.what == 80 && msg.arg1 == activity.accountId){
            Z7Logger.info("EmailAccountPreferencesActivity", "Finishing self due to account removed");
            activity.finish(); //finish own activity
        }
    }
}
