package com.pelvitec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvitec.token.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The encoding of the protocol's maps that the relay, the reports and the stores use.
 */
public class SerializerTest {

    @Test
    public void nestedEntryRoundTripsAndReadsAsBothMapNames() throws IOException {
        FeedEntry inner = new FeedEntry();
        inner.put(1, "name");
        inner.put(2, new byte[] { 1, 2, 3 });
        List list = new ArrayList();
        list.add(inner);
        list.add(Integer.valueOf(7));
        ArrayMap files = new ArrayMap();
        files.put("a.txt", Integer.valueOf(12));

        FeedEntry entry = new FeedEntry();
        entry.put(30, Short.valueOf((short) 5));
        entry.put(10, list);
        entry.put(11, new Date(1234567890L));
        entry.put(12, new Failure(ErrorCode.SEND_TIMEOUT, Result.TIMEOUT, "late"));
        entry.put(13, files);
        entry.put(14, null);
        entry.put(-3, Long.valueOf(-1L));

        Object decoded = Serializer.decode(Serializer.encode(entry));

        assertTrue(decoded instanceof IntArrayMap);
        IntArrayMap map = (IntArrayMap) decoded;
        assertEquals(entry, map);
        // keys come back in ascending order, whatever the order they were put in
        assertEquals(-3, map.keyAt(0));
        assertEquals(5, map.getShort(30));
        FeedEntry nested = (FeedEntry) map.getList(10).get(0);
        assertTrue(nested instanceof IntArrayMap);
        assertArrayEquals(new byte[] { 1, 2, 3 }, nested.getBytes(2));
        Failure f = map.getFailure(12);
        assertEquals(ErrorCode.SEND_TIMEOUT, f.getErrorCode());
        assertEquals(Result.TIMEOUT, f.getResult());
        assertEquals("late", f.getDescription());
        assertEquals(Integer.valueOf(12), ((ArrayMap) map.get(13)).get("a.txt"));
        assertTrue(map.containsKey(14));
        assertNull(map.get(14));
    }

    @Test
    public void streamFormsMatchByteForms() throws IOException {
        FeedEntry entry = new FeedEntry();
        entry.put(1, Boolean.TRUE);
        AccessibleByteArrayOutputStream out = new AccessibleByteArrayOutputStream();
        Serializer.serialize(entry, out);
        byte[] bytes = Arrays.copyOf(out.getByteArray(), out.size());
        assertArrayEquals(Serializer.serialize(entry), bytes);
        assertEquals(entry, Serializer.read(new java.io.ByteArrayInputStream(bytes)));
    }

    @Test
    public void brokenDataAndUnknownValuesFail() {
        try {
            byte[] data = Serializer.serialize(Arrays.asList(new Object[] { "abc", "def" }));
            Serializer.deserialize(Arrays.copyOf(data, data.length - 2));
            fail("truncated data read");
        } catch (IOException expected) {
        }
        try {
            Serializer.serialize(new Object());
            fail("unknown value written");
        } catch (IOException expected) {
        }
    }

    @Test
    public void mapKeepsKeysSortedThroughPutAndRemove() {
        FeedEntry e = new FeedEntry(1);
        for (int k = 20; k > 0; k--) {
            e.put(k, Integer.valueOf(k * 10));
        }
        assertEquals(Integer.valueOf(50), e.put(5, "x"));
        e.remove(1);
        e.removeAt(0);
        assertEquals(18, e.size());
        assertEquals(3, e.keyAt(0));
        assertEquals("x", e.getString(5));
        assertEquals(200, e.getInt(20));
        assertEquals(-1, e.getInt(99, -1));
        IntArrayMap copy = new IntArrayMap(e).deepClone();
        assertEquals(e, copy);
    }
}
