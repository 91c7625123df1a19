/*
 * Describes a partially synced list through three keys held in a FeedEntry: full count, start
 * index and requested count. It has no accessors, only isValid, which accepts each key when it is
 * absent or an Integer.
 */
package com.pelvitec.sync;

import com.pelvitec.util.FeedEntry;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX;

import app.logging.TagLogger;

public class PartialSyncListInfo extends FeedEntry
{
    private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7PartialSyncListInfo");

    public PartialSyncListInfo()
    {
    }

    /**
     * Lets an entry received elsewhere be checked with isValid without changing its type.
     */
    public PartialSyncListInfo(FeedEntry pFeedEntry)
    {
        super(pFeedEntry);
    }

    public boolean isValid()
    {
        boolean result;
        // The checks run in the order full count, start index, requested count. The first mismatch
        // logs its key and ends the check with false, so later keys go unexamined.
        if (this.get(Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) == null || (this.get(Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) instanceof Integer)) {
            if (this.get(Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) == null || (this.get(Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) instanceof Integer)) {
                if (this.get(Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) == null || (this.get(Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) instanceof Integer)) {
                    result = true;
                } else {
                    log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
                    result = false;
                }
            } else {
                log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
                result = false;
            }
        } else {
            log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
            result = false;
        }
        return result;
    }
}
