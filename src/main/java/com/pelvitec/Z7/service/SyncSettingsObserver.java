/*
 * Reacts to Android sync status changes by asking every client of the service's trigger scheduler
 * to refresh its account list, but only when the settings bit is set.
 */
package com.pelvitec.Z7.service;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;

import java.util.logging.Level;

class SyncSettingsObserver implements SyncStatusObserver {
    
    
    final Z7Service service;
    
    
    SyncSettingsObserver(Z7Service service) {
        this.service = service;
    }
    
    @Override
    public void onStatusChanged(int which) {
        // which is a bit mask, and changes of other types such as pending or active sync are
        // ignored.
        if ((which & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
            // The level is checked first so no message is built when FINEST logging is off.
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7Service", "SYNC_OBSERVER_TYPE_SETTINGS");
            }
            for (ClientContext client : service.triggerScheduler.getClients()) {
                client.getAccountList().refreshAccounts();
            }
        }
    }
    
}
