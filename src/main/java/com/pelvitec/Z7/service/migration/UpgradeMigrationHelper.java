package com.pelvitec.Z7.service.migration;

import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.SyncService;

import java.util.Collection;

public class UpgradeMigrationHelper {

    /**
     * Each step runs for its start id and every later one: case 0 falls through into case 1.
     * Starting at 0 runs both steps, starting at 1 runs only the report upgrade, and other ids do
     * nothing.
     */
    public static void migrate(ClientContext clientContext, int startId) {
        Z7Logger.fine("UpgMigrHlpr", "Migrating engine from " + startId);
        switch (startId) {
        case 0:
            if (clientContext.getNextAccountId() >= 16) {
                refreshAll(clientContext);
            }
        case 1:
            applyReportUpgrade(clientContext);
        }
    }

    private static void refreshAll(ClientContext clientContext) {
        for (Z7Account account : (Collection<Z7Account>) clientContext.getAccountList().getAllAccounts()) {
            account.requestRefresh();
        }
    }
    
    private static void applyReportUpgrade(ClientContext clientContext) {
        for (Z7Account account : (Collection<Z7Account>) clientContext.getAccountList().getAllAccounts()) {
            boolean enable = false;
            // State 1 sets enable and falls through, so it also gets a pending re-enable. States 2
            // to 4 only get the pending re-enable.
            switch (account.getServiceState((short) 257)) {
            case 1:
                enable = true;
            case 2:
            case 3:
            case 4:
                account.addPendingReenable((short) 257);
                break;
            default:
                // do nothing
            }
            if (enable) {
                SyncService service = account.getDataStore((short) 257);
                if (service != null) {
                    ((SyncDataStore) service.getDataStore()).setPaused(false);
                }
            }
        }
    }
}
