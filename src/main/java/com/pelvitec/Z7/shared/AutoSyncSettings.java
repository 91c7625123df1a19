package com.pelvitec.Z7.shared;

/**
 * Mode and pull interval reflect the most recent reload().
 */
public interface AutoSyncSettings {

    SyncMode getMode();

    /**
     * Scheduled next time to perform pull sync
     */
    Long getNextTriggerTime();

    void setNextTriggerTime(Long nextTriggerTime);

    IsoDuration getPullInterval();

    /**
     * Re-reads stored settings so later getters see changes.
     */
    void reload();

}
