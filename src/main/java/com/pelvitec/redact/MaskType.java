/*
 * Each constant sets how many leading and trailing characters LogFormatter keeps when it masks a
 * value.
 */
package com.pelvitec.redact;

public enum MaskType {
    NAME(4,2),
    EMAIL_ADDRESS(3,6),
    SUBJECT(7, 2),
    IM_BODY(2,1),
    APPOINTMENT_DESCRIPTION(7,2),
    APPOINTMENT_LOCATION(5,1);

    int prefixLength;
    int suffixLength;

    private MaskType(int prefixLength, int suffixLength) {
        this.prefixLength = prefixLength;
        this.suffixLength = suffixLength;
    }
}
