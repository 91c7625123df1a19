/*
 * Feed entry read as two integers stored under the CF_FIRST_INT and CF_SECOND_INT slots.
 */
package com.pelvitec.record;

import com.pelvitec.constants.FieldIds;
import com.pelvitec.util.FeedEntry;
public class IntPairRecord extends FeedEntry {

    public IntPairRecord() {}

    public IntPairRecord(FeedEntry feedEntry) {
        super(feedEntry);
    }

    /**
     * Only the first slot is checked, so a record with just the second value still counts as
     * unset.
     */
    public boolean isUnset() {
        return !hasValue(FieldIds.CF_FIRST_INT);
    }

    public int getFirstInt() {
        // Expects an Integer in the slot, since the value is cast before unboxing.
        return ((Integer) getValue(FieldIds.CF_FIRST_INT)).intValue();
    }

    public int getSecondInt() {
        return ((Integer) getValue(FieldIds.CF_SECOND_INT)).intValue();
    }

}
