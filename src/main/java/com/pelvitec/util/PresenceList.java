package com.pelvitec.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

/**
 * An object-keyed map that keeps its entries in insertion order and gives index access to them
 * (getKey(i), getValue(i)). IM presence keeps one entry per resource in it.
 */
public class PresenceList {

    protected final ArrayList keyList;
    protected final ArrayList valueList;

    public PresenceList() {
        this(8);
    }

    public PresenceList(int capacity) {
        keyList = new ArrayList(Math.max(capacity, 0));
        valueList = new ArrayList(Math.max(capacity, 0));
    }

    public Object get(Object key) {
        int i = keyList.indexOf(key);
        return i >= 0 ? valueList.get(i) : null;
    }

    /** Replaces the value of a key already present (keeping its place), else appends. */
    public Object put(Object key, Object value) {
        int i = keyList.indexOf(key);
        if (i >= 0) {
            return valueList.set(i, value);
        }
        keyList.add(key);
        valueList.add(value);
        return null;
    }

    public Object remove(Object key) {
        int i = keyList.indexOf(key);
        return i >= 0 ? removeAt(i) : null;
    }

    public Object removeAt(int index) {
        keyList.remove(index);
        return valueList.remove(index);
    }

    public boolean containsKey(Object key) {
        return keyList.indexOf(key) >= 0;
    }

    public int size() {
        return keyList.size();
    }

    public boolean isEmpty() {
        return keyList.isEmpty();
    }

    public void clear() {
        keyList.clear();
        valueList.clear();
    }

    /** The keys in order (a copy). */
    public List keys() {
        return new ArrayList(keyList);
    }

    public Object getKey(int index) {
        return keyList.get(index);
    }

    public Object getValue(int index) {
        return valueList.get(index);
    }

    /**
     * The first key whose value differs between the two maps (a key that one of them lacks
     * counts), or null when they hold the same entries.
     */
    public static Object findDifference(FeedEntry a, FeedEntry b) {
        for (int i = 0; i < a.size(); i++) {
            int k = a.keyAt(i);
            if (!b.containsKey(k) || !same(a.valueAt(i), b.get(k))) {
                return Integer.valueOf(k);
            }
        }
        for (int i = 0; i < b.size(); i++) {
            if (!a.containsKey(b.keyAt(i))) {
                return Integer.valueOf(b.keyAt(i));
            }
        }
        return null;
    }

    public static Object findDifference(PresenceList a, PresenceList b) {
        for (int i = 0; i < a.size(); i++) {
            Object k = a.getKey(i);
            if (!b.containsKey(k) || !same(a.getValue(i), b.get(k))) {
                return k;
            }
        }
        for (int i = 0; i < b.size(); i++) {
            if (!a.containsKey(b.getKey(i))) {
                return b.getKey(i);
            }
        }
        return null;
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof byte[] && y instanceof byte[]) {
            return Arrays.equals((byte[]) x, (byte[]) y);
        }
        return x == null ? y == null : x.equals(y);
    }

    public boolean equals(Object o) {
        if (!(o instanceof PresenceList)) {
            return false;
        }
        PresenceList other = (PresenceList) o;
        return other.size() == size() && findDifference(this, other) == null;
    }

    public int hashCode() {
        int h = 0;
        for (int i = 0; i < size(); i++) {
            Object k = keyList.get(i);
            Object v = valueList.get(i);
            h += (k == null ? 0 : k.hashCode())
                    ^ (v == null ? 0 : v instanceof byte[] ? Arrays.hashCode((byte[]) v) : v.hashCode());
        }
        return h;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keyList.get(i)).append('=').append(valueList.get(i));
        }
        return sb.append('}').toString();
    }
}
