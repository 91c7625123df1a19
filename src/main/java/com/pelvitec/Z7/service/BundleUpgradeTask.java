/*
 * Runnable that applies upgrade migration to every client of the service's trigger scheduler,
 * using the integer stored under "handle_upgrade" in its bundle.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.service.migration.UpgradeMigrationHelper;
import com.pelvitec.contact.ClientContext;

class BundleUpgradeTask implements Runnable {
    
    final Z7Service service;
    final Bundle bundle;
    
    
    BundleUpgradeTask(Z7Service service, Bundle bundle) {
        this.service = service;
        this.bundle = bundle;
    }
    
    @Override
    public void run() {
        for (ClientContext client : service.triggerScheduler.getClients()) {
            // A bundle without that key gives 0.
            UpgradeMigrationHelper.migrate(client, bundle.getInt("handle_upgrade", 0));
        }
    }
    
}
