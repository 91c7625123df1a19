/*
 * Callback for IM service requests whose result is a PresenceInfo. It casts the result and
 * forwards it, together with the service, to the activity's postStatus.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.buddy.roster.PresenceInfo;

class ServiceCallbackAdapter implements Callback {
    final ContactListActivity activity;
    final InstantMessagingService service;
    ServiceCallbackAdapter(ContactListActivity ctx, InstantMessagingService s) {
        activity = ctx;
        service = s;
    }

    @Override
    public void onResult(Object result) {
        // A result of any other type throws ClassCastException here; null passes through to
        // postStatus.
        PresenceInfo presence = (PresenceInfo)result;
        handlePresence(presence);
    }

    public void handlePresence(PresenceInfo presence) {
        activity.postStatus(presence, service);
    }
}
