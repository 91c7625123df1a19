/*
 * Pull-mode strategy that hands all scheduling to AutoSyncHandler by account id. enable restarts
 * that account's countdown and disable marks the account off, and both rebuild the shared alarm.
 */
package com.pelvitec.sync.autosync;

import com.pelvitec.Z7.shared.IsoDuration;
import com.pelvitec.Z7.shared.SyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

public class PullAutosyncStrategy implements AutoSyncStrategy {

    /**
     * Only appears in the log message; the real schedule reads the interval again from the account
     * settings inside rescheduleAccount.
     */
    private long intervalMs;
    private int accountId;
    private AutoSyncHandler handler;

    public PullAutosyncStrategy(IsoDuration pullInterval, int accountId, AutoSyncHandler handler) {
        this.intervalMs = pullInterval.toMillis();
        this.accountId = accountId;
        this.handler = handler;
    }

    @Override
    public void enable() {
        Z7Logger.finest("PullAutosyncStrategy", "Enable autosync -> start pull every " + intervalMs + " ms");
        handler.rescheduleAccount(accountId);
    }

    @Override
    public void disable(boolean immediately) {
        Z7Logger.finest("PullAutosyncStrategy", "Disable autosync -> stop pull (immediately=" + immediately + ")");
        handler.disableAccount(accountId);
    }

    @Override
    public SyncMode getType() {
        return SyncMode.PULL;
    }

}
