package com.pelvitec.Z7.app.ping.adapters;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.common.contact.PingServices;
import com.pelvitec.app.ping.PingHomeScreen;

/**
 * Refreshes the service grid of the contacts hub when the services of the selected contact change
 * (a service signs in or out).
 */
public class ServiceStatusObserver extends ContentObserver {

    private final PingHomeScreen homeScreen;
    private long nid;
    private long pid = -1;
    private boolean registered;

    public ServiceStatusObserver(PingHomeScreen homeScreen) {
        super(new Handler());
        this.homeScreen = homeScreen;
    }

    /** Follows the services of the contact (native id nid, hub id pid). */
    public void setSelection(long nid, long pid) {
        this.nid = nid;
        this.pid = pid;
        if (!registered) {
            homeScreen.getContentResolver().registerContentObserver(PingServices.servicesUri, true, this);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            homeScreen.getContentResolver().unregisterContentObserver(this);
            registered = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (pid > 0) {
            homeScreen.updateServices(nid, pid, true);
        }
    }
}
