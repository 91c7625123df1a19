/*
 * Holds one typed preference with its key, flags and optional low and high limits. create parses a
 * text value by type code, and the constructor then turns any value into the Java type for that
 * code. The getters check for their expected boxed type first and otherwise parse the value's
 * text.
 */
package com.pelvitec.Z7.shared;

/**
 * A preference value.
 *
 * Type codes: 1 int, 2 long, 3 float, 4 boolean, 5 string, 6 blob.
 */
public class PreferenceEntry {
    public final String key;
    public final Object value;
    public final int type;
    /**
     * ChainedPreferences reads bit 0 as an override marker.
     */
    public final short flags;
    public final Integer low;
    public final Integer high;

    public static PreferenceEntry create(String key, String value, int type, short flags, Integer low, Integer high) {
        // The parsed value goes through coerceValue again in the constructor, which leaves an
        // already typed value unchanged.
        return new PreferenceEntry(key, parseValue(value, type), type, flags, low, high);
    }

    protected PreferenceEntry(String key, Object value, int type, short flags, Integer low, Integer high) {
        this.key = key;
        // Can throw RuntimeException, so construction fails when the value does not fit the type.
        this.value = coerceValue(value, type);
        this.type = type;
        this.flags = flags;
        this.low = low;
        this.high = high;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (! (object instanceof PreferenceEntry)) {
        } else {
            PreferenceEntry pe = (PreferenceEntry) object;
            // Equality compares flags, value and both limits; key and type are not compared.
            result = this.flags == pe.flags &&
                valuesEqual(value, pe.value) &&
                valuesEqual(low, pe.low) &&
                valuesEqual(high, pe.high);
        }
        return result;
    }

    private boolean valuesEqual(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public Boolean getBoolean() {
        if(value == null) {
            return null;
        }
        if(value instanceof Boolean) {
            return (Boolean) value;
        }
        else {
            // Other values go by their text: "TRUE" in any case gives TRUE, "1" gives TRUE, and
            // "2" or unparsable text gives FALSE.
            String sval = value.toString();
            if(Boolean.valueOf(sval)){
                return Boolean.TRUE;
            }
            try {
                return Integer.parseInt(sval) == 1 ? Boolean.TRUE : Boolean.FALSE;
            }
            catch(Exception e) {}
        }
        return Boolean.FALSE;
    }

    public Integer getInt() {
        if(value == null) {
            return null;
        }
        else if(value instanceof Integer) {
            return (Integer) value;
        }
        else {
            try {
                // Other types go by their text, so a Long 5 gives 5 while a Float 1.5 or a Boolean
                // gives null.
                return Integer.parseInt(value.toString());
            }
            catch(Exception e)
            {}
        }
        return null;

    }

    public Long getLong() {
        if(value == null)
            return null;
        if(value instanceof Long) {
            return (Long) value;
        }
        else {
            try {
                return Long.parseLong(value.toString());
            }
            catch(Exception exc)
            {}
        }
        return null;
    }

    public Float getFloat() {
        if(value == null) {
            return null;
        }
        else if(value instanceof Float) {
            return (Float) value;
        }
        else {
            try {
                // An Integer 3 gives 3.0 through its text; non-numeric text gives null.
                return Float.parseFloat(value.toString());
            }
            catch(Exception e)
            {}
        }
        return null;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }

    /**
     * An unknown type code gives null. For codes 1 to 3, null or empty text gives null and bad
     * digits throw NumberFormatException.
     */
    private static Object parseValue(String value, int type) {
        Object parsed = null;
        switch (type) {
        case 1:
            parsed = (value == null || value.equals("")) ? null : new Integer(value);
            break;
        case 2:
            parsed = (value == null || value.equals("")) ? null : new Long(value);
            break;
        case 3:
            parsed = (value == null || value.equals("")) ? null : new Float(value);
            break;
        case 4:
            if (String.valueOf(true).equalsIgnoreCase(value)) {
                parsed = Boolean.TRUE;
            } else if (String.valueOf(false).equalsIgnoreCase(value)) {
                parsed = Boolean.FALSE;
            } else {
                try{
                	// Numeric text counts as a flag: "0" gives FALSE and any other integer, such
                	// as "5", gives TRUE. Null text also lands in the catch and becomes FALSE.
                	parsed = Integer.parseInt(value) == 0 ? Boolean.FALSE: Boolean.TRUE;
	            }
	            catch(NumberFormatException nfe){
	                Z7Logger.info("Z7DBPreference","Not a boolean value " + value);
	                // Other text such as "yes" is logged and becomes FALSE, since Boolean.valueOf
	                // accepts only "true" in any case.
	                parsed = Boolean.valueOf(value);
	            }
            }
            break;
        case 5:
            parsed = value;
            break;
        case 6:
            // Text becomes bytes in the platform default charset.
            parsed = value == null? null: value.getBytes();
            break;
        }
        return parsed;
    }

    private static Object coerceValue(Object value, int type) {
        if(type == 6) {
            return value;
        }
        if (value instanceof String) {
            return parseValue((String)value, type);
        }
        // intValue, longValue and floatValue convert the Number, so a Float 2.7 becomes 2 for type
        // 1 and a Long outside int range wraps.
        if (value instanceof Number) {
            Number number = (Number)value;
            switch(type) {
            case 1:
                return Integer.valueOf(number.intValue());
            case 2:
                return Long.valueOf(number.longValue());
            case 3:
                return Float.valueOf(number.floatValue());
            case 4:
                // The Number goes through intValue first, so 0.5 gives FALSE and 3 gives TRUE.
                return (number.intValue() == 0) ? Boolean.FALSE : Boolean.TRUE;
            }
        }
        if (type == 4 && value instanceof Boolean) {
            return (Boolean)value;
        }
        // A combination with no branch, such as a Number for type 5, ends here.
        throw new RuntimeException("preference value " + value + " is not of type " + type);
    }
}
