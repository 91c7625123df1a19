/*
 * Contract for switching an account's automatic sync on and off, and for reporting which SyncMode
 * the strategy serves.
 */
package com.pelvitec.sync.autosync;

import com.pelvitec.Z7.shared.SyncMode;

public interface AutoSyncStrategy {

    void enable();

    void disable(boolean immediately);

    SyncMode getType();
}
