package com.pelvitec.app.ping;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.common.contact.PingEvents;

/**
 * Reloads the events list of the contacts hub when the selected contact's events change.
 */
class AccountObserverRegistry extends ContentObserver {

    private final PingHomeScreen homeScreen;
    private long pid = -1;
    private boolean registered;

    AccountObserverRegistry(PingHomeScreen homeScreen) {
        super(new Handler());
        this.homeScreen = homeScreen;
    }

    /** Follows the events of contact pid from now on. */
    void setAccountId(long pid) {
        this.pid = pid;
        if (!registered) {
            homeScreen.getContentResolver().registerContentObserver(PingEvents.eventsUri, true, this);
            registered = true;
        }
    }

    void unregister() {
        if (registered) {
            homeScreen.getContentResolver().unregisterContentObserver(this);
            registered = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (pid > 0) {
            homeScreen.loadEvents(pid);
        }
    }
}
