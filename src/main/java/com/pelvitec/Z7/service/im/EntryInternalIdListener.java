/*
 * Callback that logs the integer it receives as the new internal id and stores that value on the
 * roster entry it was built with through setExtraFlags.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.Z7Logger;

class EntryInternalIdListener implements ResultCallback {

    final InstantMessagingService service;
    final ImRosterEntry entry;

    EntryInternalIdListener(InstantMessagingService service, ImRosterEntry entry) {
        this.service = service;
        this.entry = entry;
    }

    @Override
    public void onResult(int internalId) {
        Z7Logger.fine("Z7ClientInstantMessagingService", "New internalId is:" + internalId);
        entry.setExtraFlags(internalId);
    }
}
