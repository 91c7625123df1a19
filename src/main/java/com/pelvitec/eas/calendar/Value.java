/*
 * Wraps one String and is compared and hashed by that String alone, ignoring any inherited
 * properties.
 */
package com.pelvitec.eas.calendar;

import com.pelvitec.eas.model.PropertyItem;

/**
 * Property item holding a single String value.
 */
public class Value
extends PropertyItem {
    private String value = null;

    public Value(String value) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and seed 1, the result is 31 plus the string's hash, or just 31 when value
        // is null, which keeps it consistent with equals.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain Value even when both
        // hold the same string.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Value other = (Value)obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }
}
