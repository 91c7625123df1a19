/*
 * Builds the default preference rows from a defaults.xml properties resource beside this class.
 * Each plain key yields one row in category Defaults with account and client id 0, while companion
 * key.TYPE and key.FLAGS entries set its type, value conversion and flags. loadDefaults returns
 * null when the resource cannot be read, and a malformed TYPE, FLAGS or converted number, or an
 * unsupported type, throws out of it.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class DefaultPrefsLoader {
    public List loadDefaults() {
        List defaults = null;
        Properties xml = readDefaultsXml();
        if (xml != null) {
            defaults = parseDefaults(xml);
        }
        return defaults;
    }

    /**
     * Open the defaults.xml file.
     * 
     * @return Returns a parsed Properties or null if there were errors.
     */
    private Properties readDefaultsXml() {
        Properties properties = null;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("defaults.xml");
            properties = new Properties();
            properties.loadFromXML(is);
        } catch (Exception e) {
            Z7Logger.severe("DbPrefsDefaultValues", "Could not load defaults.xml", e);
            properties = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
        return properties;
    }

    /**
     * Parses the defaults.xml properties.
     * 
     * @param prop The parsed Properties object from the defaults.xml file.
     * @return A list of ContentValues that were found.
     */
    private List parseDefaults(Properties prop) {
        ArrayList defaults = new ArrayList();

        for (Map.Entry entry : prop.entrySet()) {
            String key = (String) entry.getKey();
            // Metadata entries are read only alongside their base key and never become rows of
            // their own.
            if (key.endsWith(".TYPE") || key.endsWith(".FLAGS")) {
                continue;
            }

            String value = (String) entry.getValue();
            int typeValue = Integer.parseInt(prop.getProperty(key + ".TYPE", "1"));
            // TYPE packs the value type in the low 8 bits and a conversion code above them; an
            // absent TYPE means 1. Example: 258 gives type 2 and conversion 1.
            int type = typeValue & 0xFF;
            int conversion = typeValue >> 8;
            int flags = readFlags(prop, key);

            defaults.add(buildValues(key, value, type, conversion, flags));
        }

        return defaults;
    }

    private int readFlags(Properties prop, String key) {
        // 64 is the flags value for any key without a .FLAGS entry.
        int flags = 64;
        String flagsKey = key + ".FLAGS";
        if (prop.containsKey(flagsKey)) {
            flags = Integer.parseInt(prop.getProperty(flagsKey));
        }
        return flags;
    }

    private ContentValues buildValues(String key, String value, int type, int conversion, int flags) {
        ContentValues values = new ContentValues();
        // Category Defaults is what DbPrefsOpHandler checks to skip its client_id filter, so these
        // rows are matched for every client.
        values.put("category", "Defaults");
        values.put("account_id", 0);
        values.put("client_id", 0);
        values.put("key", key);
        values.put("type", type);
        values.put("value", convertValue(value, type, conversion));
        values.put("flags", flags);
        return values;
    }

    private String convertValue(String value, int type, int conversion) {
        String converted;
        switch (type) {
        case 3:
        case 5:
            converted = value;
            break;
        case 1:
        case 2:
            switch (conversion) {
            case 0:
                // Conversion 0 keeps the number as written, but decodable forms are normalized;
                // for example "0x10" with type 1 becomes "16".
                converted = decodeNumber(value, type);
                break;
            case 1: // S to MS
                // Example: value 30 with TYPE 257 is stored as 30000.
                converted = String.valueOf(Long.parseLong(value) * 1000L);
                break;
            case 2: // Minutes to Seconds
                converted = String.valueOf(Long.parseLong(value) * 60L);
                break;
            default:
                throw new IllegalArgumentException("Unsupported conversion " + conversion);
            }
            break;
        case 4:
            // Any conversion other than 3 leaves a boolean as parsed. Example: "1" with conversion
            // 3 is stored as "false".
            if (conversion == 3) { // Inverse boolean
                boolean b = parseBoolean(value);
                converted = String.valueOf(!b);
            } else {
                boolean b = parseBoolean(value);
                converted = String.valueOf(b);
            }
            break;
        case 6:
            throw new IllegalArgumentException("TYPE_BLOB not supported in defaults.xml");
        default:
            throw new IllegalArgumentException("Unknown dbpref type " + type);
        }
        return converted;
    }

    private String decodeNumber(String value, int type) {
        switch (type) {
        case 1:
            try {
                // Integer.decode also accepts hex and octal forms; a value it cannot parse is kept
                // unchanged rather than failing.
                Integer i = Integer.decode(value);
                value = i.toString();
            } catch (NumberFormatException ex) {
            }
            break;
        case 2:
            try {
                Long l = Long.decode(value);
                value = l.toString();
            } catch (NumberFormatException ex) {
            }
            break;
        }
        return value;
    }

    private boolean parseBoolean(String value) {
        boolean b;
        try {
            // Integers count as true when nonzero; anything else falls back to
            // Boolean.parseBoolean on the trimmed text, so only "true" in any letter case is true.
            int ivalue = Integer.parseInt(value);
            b = ivalue != 0;
        } catch (Exception ex) {
            b = Boolean.parseBoolean(value.trim());
        }
        return b;
    }
}
