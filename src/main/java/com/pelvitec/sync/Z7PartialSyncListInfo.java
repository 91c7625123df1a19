/*
 * Holds the count fields of a partial sync list packet in an integer-keyed map: full count, start
 * index and requested count. Setters store boxed Integers and always report Z7_OK, getters fall
 * back to 0, and the has-methods report whether a key is present. isValidObject checks that stored
 * fields are Integers.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;

import org.apache.log4j.Logger;

/**
 * Class for partial sync list size packet with full list data count
 * 
 */
public class Z7PartialSyncListInfo extends IntArrayMap {

    static private final Logger m_logger = Logger
            .getLogger(Z7PartialSyncListInfo.class.getName());

    public Z7PartialSyncListInfo() {
        super();
    }

    /**
     * Takes entries from an existing IntArrayMap without type checks; run isValidObject before
     * using the getters on such an instance.
     */
    public Z7PartialSyncListInfo(IntArrayMap aMap) {
        super(aMap);
    }

    public Result setFullCount(int fullCount) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT, new Integer(fullCount));
        return Result.Z7_OK;
    }

    /**
     * Reads the full-count key written by setFullCount; a missing count reads as 0, which
     * hasFullSize distinguishes from a stored 0.
     */
    public int getFullSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT, 0);
    }

    public boolean hasFullSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT);
    }

    public Result setStartIndex(int startIndex) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX, new Integer(startIndex));
        return Result.Z7_OK;
    }

    public int getStartIndex() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX, 0);
    }

    public boolean hasStartIndex() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX);
    }

    /**
     * Stored under the requested-count key that getRequestedCount reads; replaces any earlier
     * value.
     */
    public Result setRequestedCount(int requestedSize) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT, new Integer(requestedSize));
        return Result.Z7_OK;
    }

    public int getRequestedCount() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT, 0);
    }

    public boolean hasRequestedCount() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT);
    }

    /**
     * Absent fields pass, but a present one must be an Integer. Checks stop at the first failure
     * in the order full count, start index, requested count. A bad start index therefore returns
     * false after logging only its own message, and the requested count goes unchecked.
     */
    public boolean isValidObject() {
        boolean isValid = true;

        if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
        } else if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
        } else if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
        } else {
            isValid = true;
        }

        return isValid;
    }
}
