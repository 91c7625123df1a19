/*
 * Treats each numbered value of a sync item as a PairedValues list and adds an enabled flag.
 * getField creates an empty list on first use. toField and getFieldValue expect the list to
 * already be there.
 */
package com.pelvitec.contact2;

import com.pelvitec.constants.FieldIds;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;
import com.pelvitec.sync.SyncItemData;

import java.util.ArrayList;
import java.util.List;

public class ContactRecord extends SyncItemData {

    private static final TagLogger LOG = TagLogger.forName("Z7Contact");

    public ContactRecord() {
    }

    public ContactRecord(int index) {
        super(index);
    }

    public ContactRecord(FeedEntry entry) {
        super(entry);
    }

    /**
     * Stores an empty list first, so the returned wrapper always has a list to work on and later
     * changes through it stay in the record.
     */
    public PairedValues getField(int varIndex) {
        if(!hasField(varIndex)) {
            setValue(varIndex, new ArrayList());
        }
        return toField(varIndex);
    }

    public PairedValues toField(int varIndex) {
        return new PairedValues((List) getValue(varIndex));
    }

    public boolean hasField(int varIndex) {
        return hasValue(varIndex);
    }

    public boolean hasList(int varIndex) {
        return hasField(varIndex);
    }

    /**
     * Despite the name, this replaces the first value (index 0) of the field rather than adding
     * another one. It appends a first pair only when the field is empty.
     */
    public void setField(int varIndex, Object obj) {
        getField(varIndex).add(obj);
    }

    /**
     * True only when the field exists and holds at least one pair.
     */
    public boolean isFieldSet(int varIndex) {
        return hasField(varIndex) && toField(varIndex).hasFirst();
    }

    public Object getFieldValue(int varIndex) {
        return toField(varIndex).getFirst();
    }

    public boolean isEnabled() {
        return getBoolean(FieldIds.CF_ENABLED, false);
    }

    public void setEnabled(boolean isEnabled) {
        setValue(FieldIds.CF_ENABLED, new Boolean(isEnabled));
    }

}
