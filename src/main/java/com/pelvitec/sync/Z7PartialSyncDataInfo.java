/*
 * Holds the size fields of a partial sync data packet in an integer-keyed map: full size,
 * estimated size, start position and requested size. Each field has a setter that stores it as a
 * boxed Integer and always reports Z7_OK, a getter that falls back to 0, and a presence check.
 * isValidObject confirms that any stored field really holds an Integer.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;

import org.apache.log4j.Logger;

/**
 * Class for partial sync data packet with full data size
 * 
 */
public class Z7PartialSyncDataInfo extends IntArrayMap {

    /**
     * Shared by all instances; only isValidObject writes to it, logging the first field found with
     * the wrong type.
     */
    static private final Logger m_logger = Logger
            .getLogger(Z7PartialSyncDataInfo.class.getName());

    public Z7PartialSyncDataInfo() {
        super();
    }

    /**
     * Takes its entries from an existing IntArrayMap without checking their types, so call
     * isValidObject before trusting the getters on such an instance.
     */
    public Z7PartialSyncDataInfo(IntArrayMap aMap) {
        super(aMap);
    }

    /**
     * Overwrites any earlier full size under the same key.
     */
    public Result setFullSize(int fullSize) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(fullSize));
        return Result.Z7_OK;
    }

    /**
     * Passes 0 as the fallback to getInt, so a missing full size reads as 0; hasFullSize tells
     * that apart from a stored 0.
     */
    public int getFullSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
    }

    public boolean hasFullSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE);
    }

    public Result setEstSize(int estSize) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, new Integer(estSize));
        return Result.Z7_OK;
    }

    public int getEstSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, 0);
    }

    public boolean hasEstSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE);
    }

    public Result setStartPos(int startPos) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS, new Integer(startPos));
        return Result.Z7_OK;
    }

    public int getStartPos() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS, 0);
    }

    public boolean hasStartPos() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS);
    }

    public Result setRequestedSize(int requestedSize) {
        put(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, new Integer(requestedSize));
        return Result.Z7_OK;
    }

    public int getRequestedSize() {
        return getInt(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, 0);
    }

    public boolean hasRequestedSize() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE);
    }

    /**
     * Absent fields pass, but a present one must be an Integer. Checks run in the order full size,
     * estimated size, start position, requested size and stop at the first failure, so only one
     * error is logged: with an Integer full size and a String estimated size, the result is false
     * and the start position is never examined.
     */
    public boolean isValidObject() {
        boolean isValid = true;

        if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
        } else if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
        } else if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
        } else if (get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) != null
                && !(get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) instanceof Integer)) {
            isValid = false;
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
        } else {
            isValid = true;
        }

        return isValid;
    }
}
