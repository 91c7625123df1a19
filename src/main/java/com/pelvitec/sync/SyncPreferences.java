/*
 * Stores sync preference values in a FeedEntry: revision, mode, state, level, priority, offset,
 * weight, limit and date. Short settings are boxed as Short, ints as Integer, and each setter
 * returns Result.OK. Getters substitute a default when a key is absent, which is 1 for priority
 * and offset and 0 for the others except the date. The has methods exist only for state, level,
 * priority, offset, limit and date.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.SyncKeys;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import static com.pelvitec.Z7.common.SyncKeys.Z7_DATE;
import static com.pelvitec.Z7.common.SyncKeys.Z7_LEVEL;
import static com.pelvitec.Z7.common.SyncKeys.Z7_LIMIT;
import static com.pelvitec.Z7.common.SyncKeys.Z7_MODE;
import static com.pelvitec.Z7.common.SyncKeys.Z7_OFFSET;
import static com.pelvitec.Z7.common.SyncKeys.Z7_PRIORITY;
import static com.pelvitec.Z7.common.SyncKeys.Z7_REVISION;
import static com.pelvitec.Z7.common.SyncKeys.Z7_STATE;
import static com.pelvitec.Z7.common.SyncKeys.Z7_WEIGHT;

import java.util.Date;

public class SyncPreferences extends FeedEntry
{
    public SyncPreferences()
    {
    }

    public SyncPreferences(FeedEntry pFeedEntry)
    {
        super(pFeedEntry);
    }

    public Result setRevision(Integer pRevision)
    {
        set(Z7_REVISION, pRevision);
        return Result.OK;
    }

    public Integer getRevision()
    {
        // Unset reads as 0, and there is no hasRevision, so a stored 0 and an absent revision look
        // alike.
        return new Integer(getInt(Z7_REVISION, 0));
    }

    public Result setMode(short pMode)
    {
        set(Z7_MODE, new Short(pMode));
        return Result.OK;
    }

    public short getMode()
    {
        // There is no hasMode, so an unset mode cannot be told from a stored 0.
        return getShort(Z7_MODE, (short) 0);
    }

    public Result setState(short pState)
    {
        set(Z7_STATE, new Short(pState));
        return Result.OK;
    }

    public short getState()
    {
        return getShort(Z7_STATE, (short) 0);
    }

    public boolean hasState()
    {
        return contains(Z7_STATE);
    }

    public Result setLevel(short pLevel)
    {
        set(Z7_LEVEL, new Short(pLevel));
        return Result.OK;
    }

    public short getLevel()
    {
        return getShort(Z7_LEVEL, (short) 0);
    }

    public boolean hasLevel()
    {
        return contains(Z7_LEVEL);
    }

    public Result setPriority(short pPriority)
    {
        set(Z7_PRIORITY, new Short(pPriority));
        return Result.OK;
    }

    public short getPriority()
    {
        // Priority defaults to 1 when absent, so hasPriority is needed to tell an explicit 1 from
        // no value.
        return getShort(Z7_PRIORITY, (short) 1);
    }

    public boolean hasPriority()
    {
        return contains(Z7_PRIORITY);
    }

    public Result setOffset(int pOffset)
    {
        set(Z7_OFFSET, new Integer(pOffset));
        return Result.OK;
    }

    public int getOffset()
    {
        // Offset also defaults to 1, not 0. For example, a fresh instance reports getOffset() as 1
        // while hasOffset() is false.
        return getInt(Z7_OFFSET, 1);
    }

    public boolean hasOffset()
    {
        return contains(Z7_OFFSET);
    }

    public Result setWeight(short pWeight)
    {
        set(Z7_WEIGHT, new Short(pWeight));
        return Result.OK;
    }

    public short getWeight()
    {
        // There is no hasWeight, so an unset weight and a stored 0 read the same.
        return getShort(Z7_WEIGHT, (short) 0);
    }

    public Result setLimit(int pLimit)
    {
        set(Z7_LIMIT, new Integer(pLimit));
        return Result.OK;
    }

    public int getLimit()
    {
        return getInt(Z7_LIMIT, 0);
    }

    public boolean hasLimit() {
        return contains(Z7_LIMIT);
    }

    public Result setDate(Date pDate)
    {
        set(Z7_DATE, pDate);
        return Result.OK;
    }

    public Date getDate()
    {
        // The call passes the key, so it resolves to the inherited FeedEntry getDate overload and
        // not to this zero-argument method.
        return getDate(Z7_DATE);
    }

    public boolean hasDate()
    {
        return contains(Z7_DATE);
    }
}
