/*
 * Converts mail, calendar, setting, sync-map and collection values to and from a tagged big-endian
 * binary format, in which each value is a 4-byte int type code followed by a payload chosen by
 * that code. writeObject asks getTypeCode for the code, writes it, and dispatches to a per-type
 * writer; readObject reads the code back and dispatches to the matching reader, so each writer and
 * reader pair must agree byte for byte. Container values (property lists, presence lists,
 * ArrayLists, Hashtables) call writeObject and readObject again for each element, so values can
 * nest. serialize and deserialize wrap one top-level value in a byte array.
 */
package com.pelvitec.Z7.service.account;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;
import com.pelvitec.sync.BooleanIntKey;
import com.pelvitec.sync.CalendarChangeKey;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ContactKey;
import com.pelvitec.sync.FeedFolderIdentifier;
import com.pelvitec.sync.FeedFolderKey;
import com.pelvitec.sync.FeedItemKey;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.IntStringKey;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.MailAddress;
import com.pelvitec.sync.PropertyRecord;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.TextItem;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportProfile;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.PresenceList;
import com.pelvitec.token.Result;
import com.pelvitec.util.Serializer;
import com.pelvitec.token.ShortRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Only static methods are used, so the wire format lives in one place and holds no state between
 * calls.
 */
public class DataSerializer {

    /**
     * The private constructor blocks instantiation of this static-only helper.
     */
    private DataSerializer() {
    }

    // Type code written ahead of each serialized value
    private static int getTypeCode(Object src) throws StoreException {
        // The code comes from an instanceof chain in which the first match wins, so a class must
        // be tested before any supertype it has. For example, an Integer reaches the Integer
        // branch and yields 15, and an unlisted type ends in the final branch.
        int type;
        // A null value gets code 26, which is written with no payload and read back as null.
        if (src == null) {
            type = 26;
        } else if (src instanceof Mail) {
            type = 0;
        } else if (src instanceof CalendarItem) {
            type = 23;
        } else if (src instanceof PropertyRecord) {
            type = 31;
        } else if (src instanceof TextItem) {
            type = 18;
        } else if (src instanceof SyncAttachment) {
            type = 2;
        } else if (src instanceof SyncItem2) {
            type = 3;
        } else if (src instanceof SyncItemData) {
            type = 4;
        } else if (src instanceof MailAddress) {
            type = 5;
        } else if (src instanceof SettingLimits) {
            type = 37;
        } else if (src instanceof SettingValue) {
            type = 36;
        } else if (src instanceof Setting) {
            type = 35;
        } else if (src instanceof ArrayList) {
            type = 21;
        } else if (src instanceof byte[]) {
            type = 10;
        } else if (src instanceof Byte) {
            type = 11;
        } else if (src instanceof Long) {
            type = 12;
        } else if (src instanceof long[]) {
            type = 32;
        } else if (src instanceof String) {
            type = 13;
        } else if (src instanceof Boolean) {
            type = 14;
        } else if (src instanceof Integer) {
            type = 15;
        } else if (src instanceof Short) {
            type = 16;
        } else if (src instanceof Date) {
            type = 17;
        } else if (src instanceof FeedEntry) {
            type = 9;
        } else if (src instanceof PresenceList) {
            type = 8;
        } else if (src instanceof Z7Account) {
            type = 22;
        } else if (src instanceof SyncMapItem) {
            type = 25;
        } else if (src instanceof TransportAddress) {
            type = 27;
        } else if (src instanceof TransportProfile) {
            type = 28;
        } else if (src instanceof Hashtable) {
            type = 29;
        } else if (src instanceof ShortRecord) {
            type = 33;
        } else if (src instanceof FolderIdentifier) {
            type = 39;
        } else if (src instanceof FeedFolderIdentifier) {
            type = 48;
        } else if (src instanceof CalendarFolderIdentifier) {
            type = 50;
        } else if (src instanceof SyncItemIdentifier) {
            type = 40;
        } else {
            // Any value not matched above must be a ChangeKeySerializer. Otherwise a
            // StoreException naming its class stops serialization before anything is written for
            // it.
            if (!(src instanceof ChangeKeySerializer)) {
                throw new StoreException("Type:" + src.getClass().getName());
            }
            type = 41;
        }
        return type;
    }

    /**
     * Input of null gives null without touching a stream. Otherwise exactly one top-level value is
     * decoded, and any bytes after it are left unread.
     */
    public static Object deserialize(byte[] src) throws IOException {
        Object res = null;
        if (src == null) {
            res = null;
        } else {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(src));
            res = readObject(ds);
            ds.close();
        }

        return res;
    }

    /**
     * Produces the full tagged form of one value. For example, Integer 5 becomes 8 bytes: 00 00 00
     * 0F for code 15, then 00 00 00 05.
     */
    public static byte[] serialize(Object src) throws StoreException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bos);

        writeObject(ds, src);
        // DataOutputStream writes straight through to the ByteArrayOutputStream, so the array
        // taken here already holds every byte before the streams are closed.
        byte[] res = bos.toByteArray();
        ds.close();
        bos.close();
        return res;
    }

    //
    // Object
    //
    public static Object readObject(DataInputStream ds) throws IOException {

        // The 4-byte code picks the reader. Each case must consume exactly the bytes that the same
        // code's case in writeObject produced, or every later value in the stream is read from the
        // wrong offset.
        int typecode = ds.readInt();

        Object dobj = null;

        switch (typecode) {

            // Code 26 has no payload, so nothing more is read.
            case 26:
                dobj = null;
                break;

            case 11:
                dobj = readByte(ds);
                break;

            case 14:
                dobj = readBoolean(ds);
                break;

            case 16:
                dobj = readShort(ds);
                break;

            case 15:
                dobj = readInteger(ds);
                break;

            case 12:
                dobj = readLong(ds);
                break;

            case 17:
                dobj = readDate(ds);
                break;

            case 35:
                // In this and the later cases, a ClassCastException from a reader is logged and
                // the result stays null. IOExceptions are not caught here and still reach the
                // caller.
                try {
                    dobj = readSyncRecordA(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 36:
                try {
                    dobj = readSyncRecordB(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 37:
                try {
                    dobj = readSyncRecordC(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 8:
                try {
                    dobj = readMap(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 0:
                try {
                    dobj = readResponse(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 18:
                try {
                    dobj = readItemWrapper(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 2:
                try {
                    dobj = readRequest(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 3:
                try {
                    dobj = readReply(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 5:
                try {
                    dobj = readNotice(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 9:
                try {
                    dobj = readProperties(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 10:
                try {
                    dobj = readByteArray(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 4:
                try {
                    dobj = readItem(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 13:
                try {
                    dobj = readString(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 40:
                try {
                    dobj = readIdentifier40(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 39:
                try {
                    dobj = readIdentifier39(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 48:
                try {
                    dobj = readIdentifier48(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 50:
                try {
                    dobj = readIdentifier50(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 23:
                try {
                    dobj = readEnvelope(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 31:
                try {
                    dobj = readPropertyRecord(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 33:
                try {
                    dobj = readShortRecord(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 25:
                try {
                    dobj = readMapItem(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 32:
                try {
                    dobj = readLongArray(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 22:
                // Code 22 is reserved for Z7Account, but readOpaque always throws a
                // RuntimeException, so such a value cannot be decoded.
                try {
                    dobj = readOpaque(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 21:
                try {
                    dobj = readList(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 41:
                try {
                    dobj = readChangeKey(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 28:
                try {
                    // A TransportProfile is stored as the property list returned by its toMessage
                    // and is rebuilt from that list here.
                    dobj = new TransportProfile(readProperties(ds));
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 27:
                try {
                    // A TransportAddress travels as a length-prefixed byte array and is rebuilt
                    // from it starting at offset 0.
                    dobj = new TransportAddress(readByteArray(ds), 0);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            case 29:
                try {
                    dobj = readHashtable(ds);
                } catch (ClassCastException e) {
                    Z7Logger.severe("DataSerializer", "Deserialize failed for " + typecode, e);
                }
                break;

            default:
                // An unrecognized code yields null and reads no payload.
                dobj = null;
                break;
        }
        return dobj;
    }

    /**
     * Decodes the layout written by writeChangeKey: an int subtype code (42 to 47, or 49) selects
     * the concrete key class, and that key then reads its own payload.
     */
    private static ChangeKeySerializer readChangeKey(DataInputStream dis) {
        ChangeKeySerializer key = null;

        try {
            int type = dis.readInt();
            
            switch (type) {
                case 42:
                {
                    // Keys that need a long argument are constructed with -1L and then handed to
                    // key.read to consume their stored data.
                    key = new CalendarChangeKey(-1L);
                }
                break;
                case 43:
                {
                    key = new FeedItemKey(-1L);
                }
                break;
                case 46:
                {
                    key = new FeedFolderKey(-1L);
                }
                break;

                case 44:
                    key = new BooleanIntKey();
                    break;
                case 45:
                    key = new IntStringKey();
                    break;
                case 47:
                    key = new ContactKey(-1L);
                    break;

                case 49:
                {
                    key = new CalendarSyncItemKey();
                    break;
                }

                default:
                    break;
            }
            
            key.read(dis);

        } catch (IOException ex) {
            // A read failure is logged rather than thrown, and the key object as built so far is
            // returned.
            Z7Logger.severe("DataSerializer", "deserializeZ7SyncItemChangeKey", ex);
        }

        return key;
    }

    private static SyncItemIdentifier readIdentifier40(DataInputStream ds) {
        // Each identifier reader makes a default instance and lets it read its own fields. This is
        // the inverse of the matching writeIdentifier method, which calls writeTo.
        SyncItemIdentifier id = new SyncItemIdentifier();
        id.read(ds);
        return id;
    }

    private static FolderIdentifier readIdentifier39(DataInputStream ds) {
        FolderIdentifier id = new FolderIdentifier();
        id.read(ds);
        return id;
    }

    private static FeedFolderIdentifier readIdentifier48(DataInputStream ds) {
        FeedFolderIdentifier id = new FeedFolderIdentifier();
        id.read(ds);
        return id;
    }

    private static CalendarFolderIdentifier readIdentifier50(DataInputStream ds) {
        CalendarFolderIdentifier id = new CalendarFolderIdentifier();
        id.read(ds);
        return id;
    }

    public static void writeObject(DataOutputStream ds, Object src) throws StoreException, IOException {
        // The type code is written before any payload. If getTypeCode throws, nothing has been
        // written to the stream for this value.
        int typecode = getTypeCode(src);
        ds.writeInt(typecode);

        switch (typecode) {
            case 6:
            case 7:
            // Null values (code 26) are fully described by the code alone.
            case 26:
                break;

            case 11:
                writeByte(ds, (Byte) src);
                break;

            case 14:
                writeBoolean(ds, (Boolean) src);
                break;

            case 16:
                writeShort(ds, (Short) src);
                break;

            case 15:
                writeInteger(ds, (Integer) src);
                break;

            case 12:
                writeLong(ds, (Long) src);
                break;

            case 17:
                writeDate(ds, (Date) src);
                break;

            case 32:
                writeLongArray(ds, (long[]) src);
                break;

            case 35:
                writeSyncRecordA(ds, (Setting) src);
                break;

            case 36:
                writeSyncRecordB(ds, (SettingValue) src);
                break;

            case 37:
                writeSyncRecordC(ds, (SettingLimits) src);
                break;

            case 8:
                writePresenceList(ds, (PresenceList) src);
                break;

            case 0:
                // All property-list types share one payload layout, so only the leading type code
                // tells readObject which class to rebuild.
                writeResponse(ds, (Mail) src);
                break;

            case 18:
                writeProperties(ds, (TextItem) src);
                break;

            case 2:
                writeProperties(ds, (SyncAttachment) src);
                break;

            case 3:
                writeProperties(ds, (SyncItem2) src);
                break;

            case 5:
                writeProperties(ds, (MailAddress) src);
                break;

            case 9:
                writeProperties(ds, (FeedEntry) src);
                break;

            case 10:
                writeByteArray(ds, (byte[]) src);
                break;

            case 4:
                writeProperties(ds, (SyncItemData) src);
                break;

            case 13:
                writeString(ds, (String) src);
                break;

            case 40:
                writeIdentifier40(ds, (SyncItemIdentifier) src);
                break;

            case 41:
                writeChangeKey(ds, (ChangeKeySerializer) src);
                break;

            case 39:
                writeIdentifier39(ds, (FolderIdentifier) src);
                break;

            case 48:
                writeIdentifier48(ds, (FeedFolderIdentifier) src);
                break;

            case 50:
                writeIdentifier50(ds, (CalendarFolderIdentifier) src);
                break;

            case 21:
                writeList(ds, (ArrayList) src);
                break;

            case 23:
                writeEnvelope(ds, (CalendarItem) src);
                break;

            case 31:
                writePropertyRecord(ds, (PropertyRecord) src);
                break;

            case 33:
                writeShortRecord(ds, (ShortRecord) src);
                break;

            case 25:
                writeMapItem(ds, (SyncMapItem) src);
                break;

            case 22:
                writeOpaque(ds, (Z7Account) src);
                break;

            case 28:
                // A TransportProfile is flattened to a FeedEntry property list, which is what
                // readObject expects for code 28.
                FeedEntry m = ((TransportProfile) src).toMessage();
                writeProperties(ds, m);
                break;

            case 27:
                // A TransportAddress is written through its toBytes form, with a length prefix, to
                // match the reader for code 27.
                byte[] addr = ((TransportAddress) src).toBytes();
                writeByteArray(ds, addr);
                break;
            case 29:
                writeHashtable(ds, (Hashtable) src);
                break;
            default:
                // Reached only for a code that getTypeCode returns but that has no writer case.
                throw new StoreException("[Serializing] Type:" + typecode);
        }

    }

    /**
     * Writes an int subtype code and then the key's own data, in the order readChangeKey reads
     * them back.
     */
    private static void writeChangeKey(DataOutputStream dos, ChangeKeySerializer key) {
        int type;
        
        if (key instanceof CalendarChangeKey) {
            type = 42;
        } else if (key instanceof FeedItemKey) {
            type = 43;
        } else if (key instanceof BooleanIntKey) {
            type = 44;
        } else if (key instanceof IntStringKey) {
            type = 45;
        } else if (key instanceof FeedFolderKey) {
            type = 46;
        } else if (key instanceof ContactKey) {
            type = 47;
        } else if (key instanceof CalendarSyncItemKey) {
            type = 49;
        } else {
            // This unchecked exception is not caught here, so an unknown key class propagates out
            // through writeObject or writeMapItem.
            throw new IllegalArgumentException("unsupported changekey " + key);
        }

        try {
            dos.writeInt(type);
            key.write(dos);
            
        } catch (IOException ex) {
            // An IOException is logged and not rethrown, so the caller cannot tell that the stream
            // may hold a partial key.
            Z7Logger.severe("DataSerializer", "serializeZ7SyncItemChangeKey", ex);
        }

    }

    private static void writeIdentifier39(DataOutputStream ds, FolderIdentifier id) {
        id.writeTo(ds);
    }

    private static void writeIdentifier48(DataOutputStream ds, FeedFolderIdentifier id) {
        id.writeTo(ds);
    }

    private static void writeIdentifier50(DataOutputStream ds, CalendarFolderIdentifier id) {
        id.writeTo(ds);
    }

    private static void writeInteger(DataOutputStream ds, Integer i) throws IOException {
        // A boxed Integer is written as its 4 big-endian bytes. Unboxing a null Integer here would
        // throw, but writeObject routes null to code 26 first.
        ds.writeInt(i.intValue());
    }

    private static Integer readInteger(DataInputStream ds) throws IOException {
        return new Integer(ds.readInt());
    }

    /**
     * The payload is an int byte count and then the UTF-8 bytes. For example, "ab" takes 4 + 2
     * bytes after the type code, and a null string is written as a zero-length one.
     */
    private static void writeString(DataOutputStream ds, String str) throws IOException {
        byte[] data;
        if (str == null) {
            data = "".getBytes("UTF-8");
        } else {
            data = str.getBytes("UTF-8");
        }
        ds.writeInt(data.length);
        ds.write(data);

    }

    /**
     * Reads the byte count and then that many bytes, and decodes them as UTF-8. The count is in
     * bytes, not characters.
     */
    private static String readString(DataInputStream ds) throws IOException {
        int size = ds.readInt();
        byte[] buf = new byte[size];
        ds.read(buf, 0, buf.length);
        return new String(buf, "UTF-8");
    }

    private static void writeByte(DataOutputStream ds, Byte b) throws IOException {
        ds.writeByte(b.byteValue());
    }

    private static Byte readByte(DataInputStream ds) throws IOException {
        return new Byte(ds.readByte());
    }

    /**
     * A Date is stored as its millisecond time value in one long, and readDate rebuilds it from
     * that same value.
     */
    private static void writeDate(DataOutputStream ds, Date d) throws IOException {
        ds.writeLong(d.getTime());
    }

    private static Date readDate(DataInputStream ds) throws IOException {
        return new Date(ds.readLong());
    }

    private static void writeShort(DataOutputStream ds, Short si) throws IOException {
        ds.writeShort(si.shortValue());
    }

    private static Short readShort(DataInputStream ds) throws IOException {
        return new Short(ds.readShort());
    }

    private static void writeBoolean(DataOutputStream ds, Boolean b) throws IOException {
        // A Boolean takes one byte. readBoolean relies on autoboxing to return it as a Boolean.
        ds.writeBoolean(b.booleanValue());

    }

    private static Boolean readBoolean(DataInputStream ds) throws IOException {
        return ds.readBoolean();
    }

    private static void writeLong(DataOutputStream ds, Long lg) throws IOException {
        ds.writeLong(lg.longValue());
    }

    private static Long readLong(DataInputStream ds) throws IOException {
        return new Long(ds.readLong());
    }

    /**
     * The payload is an int count followed by that many 8-byte longs. For example, {1, 2} takes 4
     * + 16 = 20 bytes after the type code.
     */
    private static void writeLongArray(DataOutputStream ds, long[] lg) throws IOException {
        ds.writeInt(lg.length);
        for (int i = 0; i < lg.length; i++) {
            ds.writeLong(lg[i]);
        }
    }

    /**
     * Allocates the array from the stored count, so the count must have been written by
     * writeLongArray for the following longs to line up.
     */
    private static long[] readLongArray(DataInputStream ds) throws IOException {
        int count = ds.readInt();
        long[] lg = new long[count];
        for (int i = 0; i < count; i++) {
            lg[i] = ds.readLong();
        }
        return lg;
    }

    private static void writeByteArray(DataOutputStream ds, byte[] ba) throws IOException {

        // The length prefix lets readByteArray size its buffer before reading the raw bytes.
        ds.writeInt(ba.length);
        ds.write(ba);

    }

    private static byte[] readByteArray(DataInputStream ds) throws IOException {

        int length = ds.readInt();
        byte[] ba = new byte[length];
        ds.read(ba, 0, ba.length);

        return ba;
    }

    /**
     * Writes an int entry count, then for each entry an int key followed by a fully tagged value.
     * The value is written through writeObject, so entries can themselves be lists or other
     * containers. StoreException is rewrapped as IOException to fit this method's signature.
     */
    private static void writeProperties(DataOutputStream ds, FeedEntry fe) throws IOException {
        int count = fe.size();
        ds.writeInt(count);
        for (int i = 0; i < count; i++) {
            try {
                ds.writeInt(fe.getKey(i));
                writeObject(ds, fe.valueAt(i));
            } catch (StoreException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    /**
     * The count sizes the new FeedEntry, and each stored key is put back with its decoded value.
     * Entries are restored in stream order.
     */
    private static FeedEntry readProperties(DataInputStream ds) throws IOException {
        int count = ds.readInt();

        FeedEntry fe = new FeedEntry(count);

        int key;
        Object value = null;
        for (int i = 0; i < count; i++) {
            key = ds.readInt();
            // The value is reset on each pass so that a failed nested read stores null for that
            // key instead of the previous entry's value.
            value = null;
            try {
                // A RuntimeException from a nested value is swallowed, leaving that key mapped to
                // null while the loop carries on.
                value = readObject(ds);
            } catch (RuntimeException ex) {
            }

            fe.put(key, value);
        }

        return fe;
    }

    private static void writeResponse(DataOutputStream ds, Mail m) throws IOException {
        writeProperties(ds, m);
    }

    private static Mail readResponse(DataInputStream ds) throws IOException {
        Mail m = new Mail();
        // The decoded property list is copied into a fresh Mail, so the Mail gets its entries
        // while keeping its own class.
        m.copyFrom(readProperties(ds));
        return m;
    }

    private static void writeEnvelope(DataOutputStream ds, CalendarItem ci) throws IOException {
        writeProperties(ds, ci);
    }

    private static CalendarItem readEnvelope(DataInputStream ds) throws IOException {
        // Calendar items, property records, addresses, replies, requests and item data are all
        // rebuilt by passing the decoded property list to their constructors.
        return new CalendarItem(readProperties(ds));
    }

    private static void writePropertyRecord(DataOutputStream ds, PropertyRecord pr) throws IOException {
        writeProperties(ds, pr);
    }

    private static PropertyRecord readPropertyRecord(DataInputStream ds) throws IOException {
        return new PropertyRecord(readProperties(ds));
    }

    private static void writeShortRecord(DataOutputStream ds, ShortRecord sr) throws IOException {
        // Twelve shorts are written in fixed order, 24 bytes in all. The reader delegates to
        // Serializer, so the two layouts must stay in step.
        ds.writeShort(sr.getValue1());
        ds.writeShort(sr.getValue2());
        ds.writeShort(sr.getValue3());
        ds.writeShort(sr.getValue4());
        ds.writeShort(sr.getValue5());
        ds.writeShort(sr.getValue6());
        ds.writeShort(sr.getValue7());
        ds.writeShort(sr.getValue8());
        ds.writeShort(sr.getValue9());
        ds.writeShort(sr.getValue10());
        ds.writeShort(sr.getValue11());
        ds.writeShort(sr.getValue12());
    }

    private static ShortRecord readShortRecord(DataInputStream ds) throws IOException {
        // A Serializer wrapping this stream produces the ShortRecord. The stream position after
        // this call depends on how much the Serializer consumes.
        Serializer s = new Serializer(ds);
        return s.read();
    }

    private static TextItem readItemWrapper(DataInputStream ds) throws IOException {
        // Code 18 reuses the SyncItemData payload layout and wraps the decoded item in a TextItem.
        return new TextItem(readItem(ds));
    }

    private static SyncItemData readItem(DataInputStream ds) throws IOException {
        return new SyncItemData(readProperties(ds));
    }

    private static void writePresenceList(DataOutputStream ds, PresenceList map) throws IOException {
        // A null list is written as count 0. Each entry is then a tagged key followed by a tagged
        // value.
        int count = map == null ? 0 : map.size();
        ds.writeInt(count);
        for (int i = 0; i < count; i++) {
            try {
                writeObject(ds, map.getKey(i));
                writeObject(ds, map.getValue(i));
            } catch (StoreException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    /**
     * Reads count key and value pairs. A RuntimeException in either half is printed, and the pair
     * is still stored with null in place of whatever failed.
     */
    private static PresenceList readMap(DataInputStream ds) throws IOException {
        int count = ds.readInt();
        PresenceList map = new PresenceList(count);
        for (int i = 0; i < count; i++) {
            Object key = null;
            Object value = null;
            try {
                key = readObject(ds);
                value = readObject(ds);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * The payload is an int count followed by one tagged value per element, written in index
     * order.
     */
    private static void writeList(DataOutputStream ds, ArrayList list) throws IOException {
        int count = list.size();
        ds.writeInt(count);
        for (int i = 0; i < count; i++) {
            try {
                writeObject(ds, list.get(i));
            } catch (StoreException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    /**
     * The list is presized from the count. An element whose read throws a RuntimeException is
     * dropped, so the result can hold fewer than count entries.
     */
    private static ArrayList readList(DataInputStream ds) throws IOException {
        // Retrieve array
        int count = ds.readInt();
        ArrayList list = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            try {
                list.add(readObject(ds));
            } catch (RuntimeException ex) {
            }
        }

        return list;
    }

    /**
     * Z7Account values are rejected on write with a RuntimeException, and readOpaque does the same
     * on read.
     */
    private static void writeOpaque(DataOutputStream ds, Z7Account account) {
        throw new RuntimeException("should not be used!");
    }

    private static Z7Account readOpaque(DataInputStream ds) {
        throw new RuntimeException("should not be used!");
    }

    private static void writeIdentifier40(DataOutputStream ds, SyncItemIdentifier id) {
        id.writeTo(ds);
    }

    /**
     * Layout: short data type, int identifier code, identifier data, int item id, boolean
     * remote-id flag, optional change key, int folder id, then local counter, remote counter and
     * flags as shorts. readMapItem reads these fields in exactly this order.
     */
    private static void writeMapItem(DataOutputStream ds, SyncMapItem mapItem) throws IOException {
        ItemKey ikey = mapItem.getNativeId();

        ds.writeShort(mapItem.getDataType());

        // The identifier codes reuse the top-level type codes, but the identifier is written
        // directly and not through writeObject, so no second type header appears.
        if (ikey instanceof SyncItemIdentifier) {
            SyncItemIdentifier id = (SyncItemIdentifier) ikey;
            ds.writeInt(40);
            writeIdentifier40(ds, id);
        } else if (ikey instanceof FolderIdentifier) {
            FolderIdentifier id = (FolderIdentifier) ikey;
            ds.writeInt(39);
            writeIdentifier39(ds, id);
        } else if (ikey instanceof FeedFolderIdentifier) {
            FeedFolderIdentifier id = (FeedFolderIdentifier) ikey;
            ds.writeInt(48);
            writeIdentifier48(ds, id);
        } else if (ikey instanceof CalendarFolderIdentifier) {
            CalendarFolderIdentifier id = (CalendarFolderIdentifier) ikey;
            ds.writeInt(50);
            writeIdentifier50(ds, id);
        } else {
            // An unsupported identifier class is logged and an IOException is thrown. By then the
            // data type short has already been written.
            Z7Logger.severe("DataSerializer", "Unknown map item identifier type: " + ikey.getClass().toString());
            throw new IOException("Unsupported item identifier");
        }

        ds.writeInt(mapItem.getItemId());
        // The boolean tells readMapItem whether a change key follows. A null remote id is written
        // as false with nothing after it.
        ds.writeBoolean(mapItem.getRemoteId() != null);
        if (mapItem.getRemoteId() != null) {
            writeChangeKey(ds, mapItem.getRemoteId());
        }

        // The folder id and the three short fields come last, and every map item writes them.
        ds.writeInt(mapItem.getFolderId());
        ds.writeShort(mapItem.getLocalCounter());
        ds.writeShort(mapItem.getRemoteCounter());
        ds.writeShort(mapItem.getFlags());
    }

    /**
     * Mirrors writeMapItem field by field. An unknown identifier code is logged and ends the read
     * with an IOException.
     */
    private static SyncMapItem readMapItem(DataInputStream ds) throws IOException {
        short dataType = ds.readShort();
        int type = ds.readInt();
        ItemKey key = null;

        if (type == 40) {
            key = new SyncItemIdentifier();
        } else if (type == 39) {
            key = new FolderIdentifier();
        } else if (type == 48) {
            key = new FeedFolderIdentifier();
        } else if (type == 50) {
            key = new CalendarFolderIdentifier();
        } else {
            Z7Logger.severe("DataSerializer", "Unknown identifier type " + type);
            throw new IOException("Unknown identifier type");
        }

        if (key != null) {
            key.read(ds);
        }

        int itemId = ds.readInt();
        ChangeKeySerializer remoteId = null;

        // The change key is read only when the presence flag is true. Otherwise the remote id
        // stays null.
        if (ds.readBoolean()) {
            remoteId = readChangeKey(ds);
        }

        int folderId = ds.readInt();
        short localCounter = ds.readShort();
        short remoteCounter = ds.readShort();
        short flags = ds.readShort();
        // The constructor takes its arguments in a different order from the stream, and the
        // counters and flags are set afterwards.
        SyncMapItem mapItem = new SyncMapItem(folderId, itemId, key, remoteId, dataType);
        mapItem.setLocalCounter(localCounter);
        mapItem.setRemoteCounter(remoteCounter);
        mapItem.setFlag(flags);

        return mapItem;
    }

    private static MailAddress readNotice(DataInputStream ds) throws IOException {
        return new MailAddress(readProperties(ds));
    }

    private static SyncItem2 readReply(DataInputStream ds) throws IOException {
        return new SyncItem2(readProperties(ds));
    }

    private static SyncAttachment readRequest(DataInputStream ds) throws IOException {
        return new SyncAttachment(readProperties(ds));
    }

    private static void writeHashtable(DataOutputStream ds, Hashtable h) throws IOException {
        // Writes the entry count and then each key and value as tagged values. The order follows
        // the table's enumeration, which is not defined, but readHashtable does not depend on it.
        ds.writeInt(h.size());

        Enumeration keyset = h.keys();
        while (keyset.hasMoreElements()) {
            Object key = keyset.nextElement();
            try {
                writeObject(ds, key);
                writeObject(ds, h.get(key));
            } catch (StoreException ex) {
                throw new IOException(ex.getMessage());
            }
        }

    }

    /**
     * Reads size key and value pairs into a new table, so the result can end up smaller than size.
     */
    private static Hashtable readHashtable(DataInputStream ds) throws IOException {
        Hashtable table = new Hashtable();
        int size = ds.readInt();

        for (int i = 0; i < size; i++) {
            try {
                Object key = readObject(ds);
                Object value = readObject(ds);

                // Hashtable does not accept null keys or values, so a pair with a null side is
                // skipped. For example, a value stored with code 26 is skipped here.
                if (key != null && value != null) {
                    table.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return table;
    }

    private static void writeSyncRecordA(DataOutputStream ds, Setting sra) {
        // A Setting writes its own payload, and readSyncRecordA reads it back with Setting.read.
        sra.write(ds);
    }

    private static Setting readSyncRecordA(DataInputStream ds) {
        Setting sra = new Setting();
        // When the Result from read is not ok, null is returned in place of a partly filled
        // Setting.
        if (!Result.isOk(sra.read(ds))) {
            return null;
        }
        return sra;
    }

    private static void writeSyncRecordB(DataOutputStream ds, SettingValue srb) {
        // Any exception from the value's own write is logged and not passed on to writeObject's
        // caller.
        try {
            srb.write(ds);
        } catch (Exception ex) {
            Z7Logger.severe("DataSerializer", "error", ex);
        }
    }

    private static SettingValue readSyncRecordB(DataInputStream ds) {
        SettingValue sra = new SettingValue();
        // A failed read of a SettingValue gives null rather than the partly filled object.
        if (!Result.isOk(sra.read(ds))) {
            return null;
        }
        return sra;
    }

    private static void writeSyncRecordC(DataOutputStream ds, SettingLimits limit) {
        // SettingLimits follows the same self-describing write and read pattern as Setting.
        limit.write(ds);
    }

    private static SettingLimits readSyncRecordC(DataInputStream ds) {
        SettingLimits sra = new SettingLimits();
        // A failed read of a SettingLimits gives null rather than the partly filled object.
        if (!Result.isOk(sra.read(ds))) {
            return null;
        }
        return sra;
    }
}
