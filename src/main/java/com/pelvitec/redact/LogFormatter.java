/*
 * Builds log strings for feed entries and sync records, shortening personal fields with MaskType:
 * a string longer than its prefix plus suffix keeps only its first and last characters around
 * "***". Every object is written as {id=value,...} and lists as [a, b]. formatMasked masks only
 * the IM body field of a flat entry. formatUnmasked recurses through nested entries, lists,
 * records and messages via appendValue; messages reached that way still mask subject, description,
 * location and contact name and email through appendMessage.
 */
package com.pelvitec.redact;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncKeyInfo;

import java.util.List;

public class LogFormatter {

    /**
     * For example, "abcdefgh" with NAME (4 kept in front, 2 behind) becomes "abcd***gh".
     */
    public static String mask(String s, MaskType type) {
        StringBuffer buf = new StringBuffer();
        maskInto(s, type, buf);
        return buf.toString();
    }

    public static void maskInto(String s, MaskType maskType, StringBuffer buf) {
        appendMasked(s, maskType.prefixLength, maskType.suffixLength, buf);
    }

    private static void appendMasked(String s, int prefixLength, int suffixLength, StringBuffer buf) {
        // A null string counts as length 0, so it is appended as "null".
        int len = s == null ? 0 : s.length();
        // Strings no longer than the kept parts are written whole; for example, a 6-character
        // value with NAME (4 + 2) is not masked.
        if (len <= prefixLength + suffixLength) {
            buf.append(s);
        } else {
            // Since len exceeds prefixLength + suffixLength here, the prefix and suffix never
            // overlap and both substring indexes are in range.
            buf.append(s.substring(0, prefixLength));
            buf.append("***");
            buf.append(s.substring(len - suffixLength));
        }
    }

    /**
     * Only top-level fields are considered; nested values are written with their own toString.
     */
    public static String formatMasked(FeedEntry entry) {
        StringBuffer buf = new StringBuffer();
        int[] fields = entry.getFieldIds();

        buf.append("{");
        boolean first = true;
        for (int field : fields) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(field).append("=");
            Object value = entry.getField(field);
            // For example, the IM body "hello there" with IM_BODY (2, 1) becomes "he***e";
            // non-string bodies are written as-is.
            if (field == Z7Base.IM_MESSAGE_BODY && value instanceof String) {
                maskInto((String) value, MaskType.IM_BODY, buf);
            } else {
                buf.append(value);
            }
        }
        buf.append("}");
        return buf.toString();
    }

    public static String formatUnmasked(FeedEntry entry) {
        StringBuffer buf = new StringBuffer();
        appendUnmasked(entry, buf);
        return buf.toString();
    }

    /**
     * Each value goes through appendValue, so nested entries, records, messages and lists are
     * expanded recursively.
     */
    private static void appendUnmasked(FeedEntry entry, StringBuffer buf) {
        int[] fields = entry.getFieldIds();

        buf.append("{");
        boolean first = true;
        for (int field : fields) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(field).append("=");
            Object value = entry.getField(field);
            appendValue(value, buf);
        }
        buf.append("}");
    }

    private static void appendList(List value, StringBuffer buf) {
        buf.append("[");
        int size = value.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            Object item = value.get(i);
            appendValue(item, buf);
        }
        buf.append("]");
    }

    /**
     * Checks run in this order and the first matching type decides the format; anything else uses
     * its toString.
     */
    private static void appendValue(Object value, StringBuffer buf) {
        if (value instanceof SyncItemData) {
            appendMessage((SyncItemData) value, buf);
        } else if (value instanceof SyncItem2) {
            appendRecord((SyncItem2) value, buf);
        } else if  (value instanceof FeedEntry) {
            appendUnmasked((FeedEntry) value, buf);
        } else if (value instanceof List) {
            appendList((List) value, buf);
        } else {
            buf.append(value);
        }
    }

    /**
     * Same result as formatRecord.
     */
    public static String format(SyncItem2 record) {
        return formatRecord(record);
    }

    public static String formatRecord(SyncItem2 record) {
        StringBuffer buf = new StringBuffer();
        appendRecord(record, buf);
        return buf.toString();
    }

    /**
     * Only SyncItemData values are expanded here; lists and entries inside a record are written
     * with their own toString, unlike in appendValue.
     */
    private static void appendRecord(SyncItem2 record, StringBuffer buf) {
        int[] fields = record.getFieldIds();

        buf.append("{");
        boolean first = true;
        for (int field : fields) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(field).append("=");
            Object value = record.getField(field);
            if (value instanceof SyncItemData) {
                appendMessage((SyncItemData) value, buf);
            } else {
                buf.append(value);
            }
        }
        buf.append("}");
    }

    /**
     * Strings are masked by field id, lists are handed to appendStringList, and contact info is
     * expanded with masking; FeedEntry values are written with their own toString like any other
     * value.
     */
    public static void appendMessage(SyncItemData message, StringBuffer buf) {
        int[] fields = message.getFieldIds();

        buf.append("{");
        boolean first = true;
        for (int field : fields) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(field).append("=");
            Object value = message.getField(field);
            if (value instanceof String) {
                appendStringField(field, (String) value, buf);
            } else if (value instanceof List) {
                appendStringList(field, (List) value, buf);
            } else if (value instanceof SyncKeyInfo) {
                appendContact((SyncKeyInfo) value, buf);
            } else if (value instanceof FeedEntry) {
                buf.append(value);
            } else {
                buf.append(value);
            }
        }
        buf.append("}");
    }

    /**
     * For example, a 16-character subject with SUBJECT (7, 2) keeps its first 7 and last 2
     * characters around "***".
     */
    private static void appendStringField(int field, String value, StringBuffer buf) {
        if (field == Z7Base.SUBJECT) {
            maskInto(value, MaskType.SUBJECT, buf);
        } else if (field == Z7Base.DESCRIPTION) {
            maskInto(value, MaskType.APPOINTMENT_DESCRIPTION, buf);
        } else if (field == Z7Base.LOCATION) {
            maskInto(value, MaskType.APPOINTMENT_LOCATION, buf);
        } else {
            buf.append(value);
        }
    }

    /**
     * Only the CONTACTS list has its items expanded, masking SyncKeyInfo entries; other lists are
     * appended with List.toString.
     */
    private static void appendStringList(int field, List values, StringBuffer buf) {
        if (field == Z7Base.CONTACTS) {
            buf.append("[");
            int size = values.size();
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    buf.append(", ");
                }
                Object item = values.get(i);
                if (item instanceof SyncKeyInfo) {
                    appendContact((SyncKeyInfo) item, buf);
                } else {
                    buf.append(item);
                }
            }
            buf.append("]");
        } else {
            buf.append(values);
        }
    }

    /**
     * The continue skips the plain append after a masked write; for example, a 20-character email
     * keeps its first 3 and last 6 characters.
     */
    private static void appendContact(SyncKeyInfo item, StringBuffer buf) {
        int[] fields = item.getFieldIds();
        buf.append("{");
        boolean first = true;
        for (int field : fields) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(field).append("=");
            Object value = item.getField(field);
            if (value instanceof String) {
                if (field == Z7Base.DISPLAY_NAME) { // display name
                    maskInto((String) value, MaskType.NAME, buf);
                    continue;
                } else if (field == Z7Base.EMAIL_ADDRESS) { // email
                    maskInto((String) value, MaskType.EMAIL_ADDRESS, buf);
                    continue;
                }
            }
            buf.append(value);
        }
        buf.append("}");
    }
}
