/*
 * Chooses an AutoSyncStrategy for an account from the mode in its new settings. Pull strategies
 * are wired to the shared AutoSyncHandler that the ServiceManager returns from getEventQueue. Push
 * strategies are wired to the account's session from the same ServiceManager.
 */
package com.pelvitec.sync.autosync;

import com.pelvitec.Z7.account2.ServiceManager;
import com.pelvitec.Z7.shared.AutoSyncSettings;
import com.pelvitec.Z7.shared.SyncMode;

public final class AutoSyncStrategyFactory {
    private ServiceManager accountSource;

    public AutoSyncStrategyFactory(ServiceManager accountSource) {
        this.accountSource = accountSource;
    }

    /**
     * PUSH, and any mode not listed, gets a push strategy. MANUAL returns null, so callers must
     * check for null before calling enable or disable.
     */
    public AutoSyncStrategy createStrategy(int accountId, AutoSyncSettings newSettings) {
        SyncMode type = newSettings.getMode();
        AutoSyncStrategy strategy;
        switch (type) {
            case PUSH:
                strategy = createPushStrategy(accountId);
                break;
            case PULL:
                strategy = createPullStrategy(newSettings, accountId, accountSource.getEventQueue());
                break;
            case MANUAL:
                strategy = null;
                break;
            default:
                strategy = createPushStrategy(accountId);
                break;
        }
        return strategy;
    }

    /**
     * The settings must carry a non-null pull interval, because the strategy constructor converts
     * it to milliseconds at once.
     */
    private AutoSyncStrategy createPullStrategy(AutoSyncSettings newSettings, int accountId, AutoSyncHandler alarmManager) {
        return new PullAutosyncStrategy(newSettings.getPullInterval(), accountId, alarmManager);
    }

    private AutoSyncStrategy createPushStrategy(int accountId) {
        return new PushAutosyncStrategy(accountSource.getSession(accountId));
    }

}
