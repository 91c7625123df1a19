/*
 * Forwards raw-contact change notifications to a ContactSyncStore, asking it to rebuild only when
 * the change did not come from this observer itself.
 */
package com.pelvitec.Z7.service.account;

import android.database.ContentObserver;
import android.os.Handler;

class ContactChangeObserver extends ContentObserver {

    final ContactSyncStore store;

    ContactChangeObserver(ContactSyncStore store, Handler handler) {
        super(handler);
        this.store = store;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (!selfChange) {
            store.rebuildSyncCache();
        }
    }
}
