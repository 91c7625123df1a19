package com.pelvitec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The int-keyed property map that the relay protocol, the tasks and the stores pass around. Keys
 * are kept in ascending order in parallel arrays, so index access (keyAt, valueAt) walks them in
 * key order. The older layer calls the same map IntArrayMap (a subclass with no state of its own).
 */
public class FeedEntry implements Cloneable {

    protected int[] keys;
    protected Object[] entries;
    protected int count;

    public FeedEntry() {
        this(8);
    }

    public FeedEntry(int capacity) {
        keys = new int[Math.max(capacity, 1)];
        entries = new Object[keys.length];
    }

    /** A copy of the other map's entries (the values themselves are shared). */
    public FeedEntry(FeedEntry other) {
        this(other == null ? 8 : other.count + 4);
        if (other != null) {
            putAll(other);
        }
    }

    private int indexOf(int key) {
        return Arrays.binarySearch(keys, 0, count, key);
    }

    public Object get(int key) {
        int i = indexOf(key);
        return i >= 0 ? entries[i] : null;
    }

    public Object get(int key, Object defaultValue) {
        int i = indexOf(key);
        return i >= 0 ? entries[i] : defaultValue;
    }

    /** Sets the value of the key and gives the value it had (null if none). */
    public Object put(int key, Object value) {
        int i = indexOf(key);
        if (i >= 0) {
            Object old = entries[i];
            entries[i] = value;
            return old;
        }
        i = -i - 1;
        if (count == keys.length) {
            int n = keys.length * 2;
            keys = Arrays.copyOf(keys, n);
            entries = Arrays.copyOf(entries, n);
        }
        System.arraycopy(keys, i, keys, i + 1, count - i);
        System.arraycopy(entries, i, entries, i + 1, count - i);
        keys[i] = key;
        entries[i] = value;
        count++;
        return null;
    }

    public void set(int key, Object value) {
        put(key, value);
    }

    public void setValue(int key, Object value) {
        put(key, value);
    }

    public void putValue(int key, Object value) {
        put(key, value);
    }

    public void setField(int key, Object value) {
        put(key, value);
    }

    public void putString(int key, String value) {
        put(key, value);
    }

    public void putAll(FeedEntry other) {
        if (other == null) {
            return;
        }
        for (int i = 0; i < other.count; i++) {
            put(other.keys[i], other.entries[i]);
        }
    }

    /** Adds the other map's entries over this one's. */
    public void merge(FeedEntry other) {
        putAll(other);
    }

    /** Replaces this map's entries with the other map's. */
    public void copyFrom(FeedEntry other) {
        clear();
        putAll(other);
    }

    public void setFrom(FeedEntry other) {
        copyFrom(other);
    }

    public Object getValue(int key) {
        return get(key);
    }

    public Object getProperty(int key) {
        return get(key);
    }

    public Object getObject(int key) {
        return get(key);
    }

    public Object getField(int key) {
        return get(key);
    }

    public boolean containsKey(int key) {
        return indexOf(key) >= 0;
    }

    public boolean contains(int key) {
        return containsKey(key);
    }

    public boolean has(int key) {
        return containsKey(key);
    }

    public boolean hasValue(int key) {
        return get(key) != null;
    }

    public boolean hasField(int key) {
        return containsKey(key);
    }

    public Object remove(int key) {
        int i = indexOf(key);
        return i >= 0 ? removeAt(i) : null;
    }

    public Object removeValue(int key) {
        return remove(key);
    }

    public Object removeAt(int index) {
        Object old = entries[index];
        System.arraycopy(keys, index + 1, keys, index, count - index - 1);
        System.arraycopy(entries, index + 1, entries, index, count - index - 1);
        count--;
        entries[count] = null;
        return old;
    }

    public int size() {
        return count;
    }

    public int getFieldCount() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        Arrays.fill(entries, 0, count, null);
        count = 0;
    }

    public int keyAt(int index) {
        return keys[index];
    }

    public int getKeyAt(int index) {
        return keys[index];
    }

    public int getKey(int index) {
        return keys[index];
    }

    public int getFieldId(int index) {
        return keys[index];
    }

    public Object valueAt(int index) {
        return entries[index];
    }

    public Object getAt(int index) {
        return entries[index];
    }

    public int[] getKeys() {
        return Arrays.copyOf(keys, count);
    }

    public int[] getFieldIds() {
        return getKeys();
    }

    // Typed reads. A missing key gives the default (0, false, null); numbers of any width are
    // widened or narrowed to the type asked for.

    public int getInt(int key) {
        return getInt(key, 0);
    }

    public int getInt(int key, int defaultValue) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        return defaultValue;
    }

    public int getIntValue(int key) {
        return getInt(key, 0);
    }

    public int getIntValue(int key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public short getShort(int key) {
        return getShort(key, (short) 0);
    }

    public short getShort(int key, short defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).shortValue() : defaultValue;
    }

    public byte getByte(int key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).byteValue() : 0;
    }

    public long getLong(int key) {
        return getLong(key, 0L);
    }

    public long getLong(int key, long defaultValue) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return defaultValue;
    }

    public boolean getBoolean(int key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(int key, boolean defaultValue) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return defaultValue;
    }

    public String getString(int key) {
        return getString(key, null);
    }

    public String getString(int key, String defaultValue) {
        Object v = get(key);
        if (v == null) {
            return defaultValue;
        }
        return v instanceof String ? (String) v : v.toString();
    }

    public Date getDate(int key) {
        Object v = get(key);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public byte[] getBytes(int key) {
        Object v = get(key);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public byte[] getByteArray(int key) {
        return getBytes(key);
    }

    public List getList(int key) {
        Object v = get(key);
        return v instanceof List ? (List) v : null;
    }

    public List getListValue(int key) {
        return getList(key);
    }

    public FeedEntry getFeedEntry(int key) {
        Object v = get(key);
        return v instanceof FeedEntry ? (FeedEntry) v : null;
    }

    /**
     * The nested map under the key as the older layer's type. A nested map that was built as a
     * plain FeedEntry is replaced in place by an IntArrayMap with the same entries, so changes
     * made through the result stay in this map.
     */
    public IntArrayMap getIntArrayMap(int key) {
        Object v = get(key);
        if (v instanceof IntArrayMap) {
            return (IntArrayMap) v;
        }
        if (v instanceof FeedEntry) {
            IntArrayMap m = new IntArrayMap((FeedEntry) v);
            put(key, m);
            return m;
        }
        return null;
    }

    public Failure getError(int key) {
        return getFailure(key);
    }

    public Failure getFailure(int key) {
        Object v = get(key);
        return v instanceof Failure ? (Failure) v : null;
    }

    /** A copy whose nested maps and lists are copied too. */
    public FeedEntry copy() {
        FeedEntry c = newInstance();
        for (int i = 0; i < count; i++) {
            c.put(keys[i], deepCopy(entries[i]));
        }
        return c;
    }

    public FeedEntry deepClone() {
        return copy();
    }

    protected FeedEntry newInstance() {
        return new FeedEntry(count + 4);
    }

    private static Object deepCopy(Object v) {
        if (v instanceof FeedEntry) {
            return ((FeedEntry) v).copy();
        }
        if (v instanceof List) {
            List src = (List) v;
            List l = new ArrayList(src.size());
            for (int i = 0; i < src.size(); i++) {
                l.add(deepCopy(src.get(i)));
            }
            return l;
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        }
        return v;
    }

    /** A map of the same entries (values shared). */
    public Object clone() {
        try {
            FeedEntry c = (FeedEntry) super.clone();
            c.keys = keys.clone();
            c.entries = entries.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** Two maps are equal when they hold the same keys with equal values. */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FeedEntry)) {
            return false;
        }
        FeedEntry other = (FeedEntry) o;
        if (other.count != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (keys[i] != other.keys[i] || !valueEquals(entries[i], other.entries[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    public int hashCode() {
        int h = count;
        for (int i = 0; i < count; i++) {
            Object v = entries[i];
            h = 31 * h + keys[i];
            h = 31 * h + (v == null ? 0 : v instanceof byte[] ? Arrays.hashCode((byte[]) v) : v.hashCode());
        }
        return h;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys[i]).append('=');
            Object v = entries[i];
            if (v instanceof byte[]) {
                sb.append("byte[").append(((byte[]) v).length).append(']');
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
