/*
 * Receives the app's broadcasts and routes each one by its action. A policies-changed broadcast is
 * relayed as an activity start. Actions in the handler set are forwarded to
 * ClientBroadcastHandlerService, and actions in the mail set are written to the event log with
 * their extras. Anything else is ignored.
 */
package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.logging.SamsungLogAdapter;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashSet;
import java.util.Set;

public class ClientBroadcastReceiver extends BroadcastReceiver {
    /**
     * Both sets hold action strings. They are filled once in the static block and only read
     * afterwards.
     */
    private final static Set mailActions = new HashSet();
    private final static Set handlerActions = new HashSet();
    static {
        // Service handled actions
        handlerActions.add("com.valrevio.Z7.BatteryEvent");
        handlerActions.add("com.valrevio.Z7.QuietTimeChanged");
        handlerActions.add("android.net.conn.CONNECTIVITY_CHANGE");
        handlerActions.add("android.intent.action.SERVICE_STATE");
        handlerActions.add("android.intent.action.TIME_SET");
        handlerActions.add("android.intent.action.DATE_CHANGED");
        handlerActions.add("android.intent.action.TIMEZONE_CHANGED");
        handlerActions.add("com.valrevio.Z7.UPDATE_ACCOUNT_CONNECTIONS");
        handlerActions.add("com.valrevio.Z7.ACCOUNT_ADDED");
        handlerActions.add("com.valrevio.Z7.ACCOUNT_REMOVED");
        handlerActions.add("com.valrevio.Z7.ACCOUNT_INFO_UPDATED");
        handlerActions.add("com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
        handlerActions.add("com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED");

        // Actions to be logged
        mailActions.add("com.valrevio.Z7.EMAIL_RECEIVED");
        mailActions.add("com.valrevio.Z7.EMAIL_SENT");
        mailActions.add("com.valrevio.Z7.EMAIL_UPDATED");        
        mailActions.add("com.valrevio.Z7.IM_RECEIVED");        
        mailActions.add("com.valrevio.Z7.IM_SENT");        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	Z7Logger.finest("ClientBroadcastReceiver", "onReceive: " + intent);
        String action = intent.getAction();
        if ("com.valrevio.Z7.POLICIES_CHANGED".equals(action)) {
            relayPoliciesChanged(context, intent);
        } else {
            // The two checks are independent, so an action listed in both sets would be forwarded
            // and also logged. Actions in neither set are dropped.
            if (handlerActions.contains(action)) {
                // Hand off to the service for processing
                intent.setClass(context, ClientBroadcastHandlerService.class); 
                context.startService(intent);
            }
            if (mailActions.contains(action)) {
                SamsungLogAdapter log = SamsungLogAdapter.getInstance(context);
                log.logEvent(action, intent.getExtras());
            }
        }
    }

    /**
     * Copies every extra of the received intent into a new activity intent. FLAG_ACTIVITY_NEW_TASK
     * is needed because a receiver's context is not an activity.
     */
    private void relayPoliciesChanged(Context context, Intent intent) {        
        Intent relay  = new Intent("com.valrevio.Z7.ACTION_POLICIES_CHANGED");
        relay.putExtras(intent);
        relay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(relay);
    }

}
