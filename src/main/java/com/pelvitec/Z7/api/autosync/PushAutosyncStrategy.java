/*
 * Push-mode autosync strategy that passes enable and disable straight on to RemoteAccountManager's
 * push calls.
 */
package com.pelvitec.Z7.api.autosync;

import com.pelvitec.Z7.api.account.RemoteAccountManager;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Autosync strategy for push mode.
 *
 */
public class PushAutosyncStrategy implements IAutosyncStrategy
{
    private static final String TAG = "PushAutosyncStrategy";

    private RemoteAccountManager mAccountManager;

    /**
     * Constructor.
     *
     * @param accountManager Remote account manager.
     */
    public PushAutosyncStrategy(RemoteAccountManager accountManager)
    {
        mAccountManager = accountManager;
    }

    @Override
    public void disableAutosync(boolean immediately)
    {
        Z7Logger.v(TAG, "Disable autosync -> stop push (immediately=" + immediately + ")");

        // The immediately flag goes through unchanged, unlike in pull mode, where it is only
        // logged.
        mAccountManager.disablePush(immediately);
    }

    @Override
    public void enableAutosync()
    {
        Z7Logger.v(TAG, "Enable autosync -> start push");

        mAccountManager.enablePush();
    }

    @Override
    public AutosyncMode getAutosyncMode()
    {
        return AutosyncMode.PUSH;
    }
}
