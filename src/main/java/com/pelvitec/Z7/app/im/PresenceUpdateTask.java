/*
 * Runnable that hands the IM service to the contact list view. When presence info is present, it
 * also stores that presence's mode on the activity and sets it on the view along with the app's
 * connection state.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.buddy.roster.PresenceInfo;

class PresenceUpdateTask implements Runnable {
    final ContactListActivity activity;
    final PresenceInfo presence;
    final InstantMessagingService service;
    PresenceUpdateTask(ContactListActivity ctx, PresenceInfo info, InstantMessagingService s){
        activity = ctx;
        presence = info;
        service = s;
    }

    @Override
    public void run() {
        // With null presence only the service is set, and the activity's imMode and displayed
        // presence keep their previous values.
        if(presence == null) {
            activity.listView.setService(service);
        } else {
            activity.imMode = presence.getMode();
            activity.listView.setService(service);

            // Manually set the presence
            activity.listView.setPresence(presence, activity.app.isConnected());
        }
    }
}
