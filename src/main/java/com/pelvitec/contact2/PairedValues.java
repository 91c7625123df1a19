/*
 * Stores values in one flat list as pairs of a tag entry followed by its value. Value i sits at
 * list index 1 + 2i and its tag at 2i, and size is half the list length.
 */
package com.pelvitec.contact2;

import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.List;

public class PairedValues {

    private List pairs = null;

    public PairedValues() {
        pairs = new ArrayList();
    }

    public PairedValues(List l) {
        pairs = l;
    }

    public void add(Object obj) {
        setValue(0, obj);
    }

    public Object getFirst() {
        return getValue(0);
    }

    public boolean hasFirst() {
        return hasValue(0);
    }

    public Result append(TagEntry fe, Object obj) {
        pairs.add(fe);
        pairs.add(obj);
        return Result.OK;
    }

    /**
     * Appends pairs, each with a fresh TagEntry and the same obj, until the index exists. With
     * size 0, ensureValue(2, x) appends three pairs that all hold x.
     */
    public Object ensureValue(int tagFieldIndex, Object obj) {
        while (!hasValue(tagFieldIndex)) {
            append(new TagEntry(), obj);
        }
        return getValue(tagFieldIndex);
    }

    /**
     * Indexes below size are overwritten in place. Larger ones are filled through ensureValue,
     * which also fills every gap with obj.
     */
    public void setValue(int tagFieldIndex, Object obj) {
        if (tagFieldIndex < size()) {
            pairs.set(1 + (tagFieldIndex << 1), obj);
        } else {
            ensureValue(tagFieldIndex, obj);
        }
    }

    /**
     * Returns null only when there is no list at all. An index at or past size fails in List.get.
     */
    public Object getValue(int tagFieldIndex) {
        return (pairs == null) ? null : pairs.get(1 + (tagFieldIndex << 1));
    }

    public boolean hasValue(int tagFieldIndex) {
        return tagFieldIndex < size();
    }

    public int size() {
        return pairs.size() >> 1;
    }

}
