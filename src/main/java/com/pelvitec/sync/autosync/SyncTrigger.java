/*
 * Pairs an alarm time in epoch milliseconds with its handler. The value -1, written by
 * AutoSyncHandler.disableAccount, marks the trigger unscheduled, and isEarlierThan orders triggers
 * so the earliest can be picked.
 */
package com.pelvitec.sync.autosync;

class SyncTrigger {
    final AutoSyncHandler owner;

    long triggerTime;

    public SyncTrigger(AutoSyncHandler owner, long triggerTime) {
        this.owner = owner;
        this.triggerTime = -1;
        this.triggerTime = triggerTime;
    }

    public boolean isScheduled() {
        return triggerTime != -1;
    }

    public boolean isEarlierThan(SyncTrigger trigger) {
        return triggerTime < trigger.triggerTime;
    }
}
