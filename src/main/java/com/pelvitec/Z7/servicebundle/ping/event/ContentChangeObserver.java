/*
 * Forwards every content change reported to it to its owning ContentSource as a dispatch with a
 * null bundle, ignoring the selfChange flag.
 */
package com.pelvitec.Z7.servicebundle.ping.event;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

class ContentChangeObserver extends ContentObserver {

    final ContentSource owner;

    ContentChangeObserver(ContentSource owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    public void onChange(boolean unused) {
        this.owner.dispatch((Bundle) null);
    }
}
