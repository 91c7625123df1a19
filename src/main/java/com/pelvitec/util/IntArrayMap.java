package com.pelvitec.util;

/**
 * The older layer's name for the int-keyed property map; it is a FeedEntry and holds nothing of
 * its own. Maps that Serializer reads are IntArrayMaps, so callers of either name can take them.
 */
public class IntArrayMap extends FeedEntry {

    public IntArrayMap() {
        super();
    }

    public IntArrayMap(int capacity) {
        super(capacity);
    }

    public IntArrayMap(FeedEntry other) {
        super(other);
    }

    protected FeedEntry newInstance() {
        return new IntArrayMap(size() + 4);
    }

    public IntArrayMap deepClone() {
        return (IntArrayMap) copy();
    }
}
