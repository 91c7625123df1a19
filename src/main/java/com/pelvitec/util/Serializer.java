package com.pelvitec.util;

import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encodes the protocol's values for the relay, the reports and the stores, and reads them back:
 * each value is one type byte and its payload. Maps (FeedEntry) hold int keys and nested values,
 * lists and presence lists hold values, so any tree of them round-trips. Maps come back as
 * IntArrayMap (a FeedEntry), presence lists as ArrayMap (a PresenceList). The older layer calls
 * the same encoding Marshaller.encode/decode.
 */
public class Serializer {

    static final int T_NULL = 0;
    static final int T_INT = 1;
    static final int T_LONG = 2;
    static final int T_SHORT = 3;
    static final int T_BYTE = 4;
    static final int T_BOOLEAN = 5;
    static final int T_STRING = 6;
    static final int T_BYTES = 7;
    static final int T_DATE = 8;
    static final int T_MAP = 9;
    static final int T_LIST = 10;
    static final int T_PRESENCE = 11;
    static final int T_INTS = 12;
    static final int T_LONGS = 13;
    static final int T_FAILURE = 14;
    static final int T_RESULT = 15;
    static final int T_SHORTS = 16;
    static final int T_TABLE = 17;
    static final int T_CHAR = 18;
    static final int T_DOUBLE = 19;
    static final int T_FLOAT = 20;

    private final DataInputStream in;
    private final DataOutputStream out;

    /** A reader of values from the stream; it reads no further than each value it is asked for. */
    public Serializer(InputStream in) {
        this.in = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
        this.out = null;
    }

    /** A writer of values to the stream (unbuffered, so it can share the stream). */
    public Serializer(OutputStream out) {
        this.in = null;
        this.out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
    }

    public Object readObject() throws IOException {
        return readValue(in);
    }

    public void writeObject(Object value) throws IOException {
        write(out, value);
    }

    /** Reads time zone rules (twelve bare shorts, as the account store writes them). */
    public ShortRecord read() throws IOException {
        return readShorts(in);
    }

    public static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serialize(value, bos);
        return bos.toByteArray();
    }

    public static void serialize(Object value, OutputStream out) throws IOException {
        DataOutputStream ds = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
        write(ds, value);
        ds.flush();
    }

    /** A null array reads as null. */
    public static Object deserialize(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        return deserialize(new ByteArrayInputStream(data));
    }

    public static Object deserialize(InputStream in) throws IOException {
        DataInputStream ds = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
        return readValue(ds);
    }

    public static Object read(InputStream in) throws IOException {
        return deserialize(in);
    }

    public static Object read(byte[] data) throws IOException {
        return deserialize(data);
    }

    public static byte[] toBytes(Object value) throws IOException {
        return serialize(value);
    }

    public static Object fromBytes(byte[] data) throws IOException {
        return deserialize(data);
    }

    public static byte[] encode(Object value) throws IOException {
        return serialize(value);
    }

    public static Object decode(byte[] data) throws IOException {
        return deserialize(data);
    }

    public static Object decode(InputStream in) throws IOException {
        return deserialize(in);
    }

    private static void write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(T_NULL);
        } else if (v instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt(((Integer) v).intValue());
        } else if (v instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong(((Long) v).longValue());
        } else if (v instanceof Short) {
            out.writeByte(T_SHORT);
            out.writeShort(((Short) v).shortValue());
        } else if (v instanceof Byte) {
            out.writeByte(T_BYTE);
            out.writeByte(((Byte) v).byteValue());
        } else if (v instanceof Boolean) {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean(((Boolean) v).booleanValue());
        } else if (v instanceof String) {
            out.writeByte(T_STRING);
            writeString(out, (String) v);
        } else if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            out.writeByte(T_BYTES);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof Date) {
            out.writeByte(T_DATE);
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof FeedEntry) {
            FeedEntry m = (FeedEntry) v;
            out.writeByte(T_MAP);
            out.writeInt(m.size());
            for (int i = 0; i < m.size(); i++) {
                out.writeInt(m.keyAt(i));
                write(out, m.valueAt(i));
            }
        } else if (v instanceof List) {
            List l = (List) v;
            out.writeByte(T_LIST);
            out.writeInt(l.size());
            for (int i = 0; i < l.size(); i++) {
                write(out, l.get(i));
            }
        } else if (v instanceof PresenceList) {
            PresenceList p = (PresenceList) v;
            out.writeByte(T_PRESENCE);
            out.writeInt(p.size());
            for (int i = 0; i < p.size(); i++) {
                write(out, p.getKey(i));
                write(out, p.getValue(i));
            }
        } else if (v instanceof int[]) {
            int[] a = (int[]) v;
            out.writeByte(T_INTS);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else if (v instanceof long[]) {
            long[] a = (long[]) v;
            out.writeByte(T_LONGS);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeLong(a[i]);
            }
        } else if (v instanceof Failure) {
            Failure f = (Failure) v;
            out.writeByte(T_FAILURE);
            out.writeInt(f.getErrorCode().getCode());
            out.writeInt(f.getResult().getCode());
            write(out, f.getDescription());
        } else if (v instanceof Result) {
            out.writeByte(T_RESULT);
            out.writeInt(((Result) v).getCode());
        } else if (v instanceof ShortRecord) {
            ShortRecord r = (ShortRecord) v;
            out.writeByte(T_SHORTS);
            short[] s = { r.getValue1(), r.getValue2(), r.getValue3(), r.getValue4(), r.getValue5(),
                    r.getValue6(), r.getValue7(), r.getValue8(), r.getValue9(), r.getValue10(),
                    r.getValue11(), r.getValue12() };
            for (int i = 0; i < s.length; i++) {
                out.writeShort(s[i]);
            }
        } else if (v instanceof Map) {
            Map m = (Map) v;
            out.writeByte(T_TABLE);
            out.writeInt(m.size());
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                write(out, e.getKey());
                write(out, e.getValue());
            }
        } else if (v instanceof Character) {
            out.writeByte(T_CHAR);
            out.writeChar(((Character) v).charValue());
        } else if (v instanceof Double) {
            out.writeByte(T_DOUBLE);
            out.writeDouble(((Double) v).doubleValue());
        } else if (v instanceof Float) {
            out.writeByte(T_FLOAT);
            out.writeFloat(((Float) v).floatValue());
        } else {
            throw new IOException("Cannot serialize " + v.getClass().getName());
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    private static int readCount(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Bad length " + n);
        }
        return n;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case T_NULL:
                return null;
            case T_INT:
                return Integer.valueOf(in.readInt());
            case T_LONG:
                return Long.valueOf(in.readLong());
            case T_SHORT:
                return Short.valueOf(in.readShort());
            case T_BYTE:
                return Byte.valueOf(in.readByte());
            case T_BOOLEAN:
                return Boolean.valueOf(in.readBoolean());
            case T_STRING: {
                byte[] b = readBytes(in, readCount(in));
                return new String(b, "UTF-8");
            }
            case T_BYTES: {
                return readBytes(in, readCount(in));
            }
            case T_DATE:
                return new Date(in.readLong());
            case T_MAP: {
                int n = readCount(in);
                IntArrayMap m = new IntArrayMap(Math.min(n, 1024) + 1);
                for (int i = 0; i < n; i++) {
                    int key = in.readInt();
                    m.put(key, readValue(in));
                }
                return m;
            }
            case T_LIST: {
                int n = readCount(in);
                List l = new ArrayList(Math.min(n, 1024));
                for (int i = 0; i < n; i++) {
                    l.add(readValue(in));
                }
                return l;
            }
            case T_PRESENCE: {
                int n = readCount(in);
                ArrayMap p = new ArrayMap(Math.min(n, 1024));
                for (int i = 0; i < n; i++) {
                    Object key = readValue(in);
                    p.put(key, readValue(in));
                }
                return p;
            }
            case T_INTS: {
                int n = readCount(in);
                int[] a = new int[Math.min(n, 1024)];
                for (int i = 0; i < n; i++) {
                    if (i == a.length) {
                        a = Arrays.copyOf(a, a.length + Math.min(a.length, n - a.length));
                    }
                    a[i] = in.readInt();
                }
                return a;
            }
            case T_LONGS: {
                int n = readCount(in);
                long[] a = new long[Math.min(n, 1024)];
                for (int i = 0; i < n; i++) {
                    if (i == a.length) {
                        a = Arrays.copyOf(a, a.length + Math.min(a.length, n - a.length));
                    }
                    a[i] = in.readLong();
                }
                return a;
            }
            case T_FAILURE: {
                ErrorCode code = ErrorCode.fromCode(in.readInt());
                Result result = new Result(in.readInt());
                return new Failure(code, result, (String) readValue(in));
            }
            case T_RESULT:
                return new Result(in.readInt());
            case T_SHORTS:
                return readShorts(in);
            case T_TABLE: {
                int n = readCount(in);
                Hashtable t = new Hashtable();
                for (int i = 0; i < n; i++) {
                    Object key = readValue(in);
                    Object value = readValue(in);
                    if (key != null && value != null) {
                        t.put(key, value);
                    }
                }
                return t;
            }
            case T_CHAR:
                return Character.valueOf(in.readChar());
            case T_DOUBLE:
                return Double.valueOf(in.readDouble());
            case T_FLOAT:
                return Float.valueOf(in.readFloat());
            default:
                throw new IOException("Unknown type " + type);
        }
    }

    /** Reads n bytes, growing the array only as the data arrives. */
    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[Math.min(n, 65536)];
        int off = 0;
        while (true) {
            in.readFully(b, off, b.length - off);
            off = b.length;
            if (off == n) {
                return b;
            }
            b = Arrays.copyOf(b, off + Math.min(off, n - off));
        }
    }

    private static ShortRecord readShorts(DataInputStream in) throws IOException {
        short[] s = new short[12];
        for (int i = 0; i < 12; i++) {
            s[i] = in.readShort();
        }
        return new ShortRecord(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11]);
    }
}
