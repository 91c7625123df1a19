/*
 * Carries the sizes of partially synced data as keyed values in a FeedEntry: a full size, an
 * estimated size and a requested size. Each setter boxes its int and returns Result.OK, and each
 * getter reads 0 when the key is absent. isValid accepts each of four keys, including a start
 * position that has no accessor here, when it is absent or an Integer. SyncAttachment stores one
 * of these under its data-info key and validates it through isValid.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE;

import app.logging.TagLogger;

public class PartialSyncDataInfo extends FeedEntry
{
    private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7PartialSyncDataInfo");

    public PartialSyncDataInfo()
    {
    }

    /**
     * Hands an existing entry to the FeedEntry constructor so that the size keys it holds can be
     * read through these getters. SyncAttachment.getDataInfo and isValid build their views this
     * way.
     */
    public PartialSyncDataInfo(FeedEntry pFeedEntry)
    {
        super(pFeedEntry);
    }

    /**
     * The value is stored as an Integer, which is the type isValid requires for this key.
     */
    public Result setFullSize(int pSize)
    {
        set(Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(pSize));
        return Result.OK;
    }

    public int getFullSize()
    {
        // An absent key reads as 0, so this getter cannot tell an unset size from a stored 0.
        return getInt(Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
    }

    public Result setEstimatedSize(int pSize)
    {
        set(Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, new Integer(pSize));
        return Result.OK;
    }

    public int getEstimatedSize()
    {
        return getInt(Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, 0);
    }

    public Result setRequestedSize(int pSize)
    {
        set(Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, new Integer(pSize));
        return Result.OK;
    }

    public int getRequestedSize()
    {
        return getInt(Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, 0);
    }

    public boolean isValid()
    {
        boolean result;
        // The checks run in a fixed order: full size, estimated size, start position, then
        // requested size. Only the first key with the wrong type is logged. For example, an
        // estimated size stored as a String fails at the second check, and later keys are not
        // examined.
        if (this.get(Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) == null || (this.get(Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) instanceof Integer)) {
            if (this.get(Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) == null || (this.get(Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) instanceof Integer)) {
                if (this.get(Z7_KEY_SYNC_PARTIAL_DATA_START_POS) == null || (this.get(Z7_KEY_SYNC_PARTIAL_DATA_START_POS) instanceof Integer)) {
                    if (this.get(Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) == null || (this.get(Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) instanceof Integer)) {
                        result = true;
                    } else {
                        log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
                        result = false;
                    }
                } else {
                    log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
                    result = false;
                }
            } else {
                log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
                result = false;
            }
        } else {
            log.severe("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
            result = false;
        }
        return result;
    }
}
