/*
 * Holds an optional Long and exposes it through ValueSupplier; get returns null until a value is
 * given by the long constructor or by setValue.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.common.f.ValueSupplier;

class LongHolder implements ValueSupplier {
    private Long value;

    public Object get() {
        return getValue();
    }

    public LongHolder() {
    }

    public LongHolder(long value) {
        this.value = Long.valueOf(value);
    }

    void setValue(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }
}
