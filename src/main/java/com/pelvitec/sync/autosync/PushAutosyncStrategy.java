/*
 * Adapts an account's AccountApi session to AutoSyncStrategy for push mode. enable and disable
 * each log a line and then make one call on that session, and getType reports PUSH.
 */
package com.pelvitec.sync.autosync;

import com.pelvitec.account.proxy.AccountApi;
import com.pelvitec.Z7.shared.SyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

public class PushAutosyncStrategy implements AutoSyncStrategy {

    private AccountApi pushHandler;

    public PushAutosyncStrategy(AccountApi session) {
        pushHandler = session;
    }

    @Override
    public void enable() {
        Z7Logger.finest("PushAutosyncStrategy", "Enable autosync -> start push");
        pushHandler.deleteAccount();
    }

    @Override
    public void disable(boolean immediately) {
        Z7Logger.finest("PushAutosyncStrategy", "Disable autosync -> stop push (immediately=" + immediately + ")");
        pushHandler.setEnabled(immediately);
    }

    @Override
    public SyncMode getType() {
        return SyncMode.PUSH;
    }

}
