package com.pelvitec.util;

/**
 * The older layer's insertion-ordered map with index access; the same map as PresenceList, under
 * the index names that layer calls.
 */
public class ArrayMap extends PresenceList {

    public ArrayMap() {
        super();
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }

    public Object getAt(int index) {
        return getValue(index);
    }

    public Object getKeyAt(int index) {
        return getKey(index);
    }
}
