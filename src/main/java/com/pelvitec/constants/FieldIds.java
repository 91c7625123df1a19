package com.pelvitec.constants;

/**
 * Field ids of small records: the two ints of a report dump response, the enabled flag of a
 * contact record, and the account fields that hold the server password and the auth token.
 * The last two are plain statics so that a brand can move them.
 */
public class FieldIds {

    public static final int CF_FIRST_INT = 1;
    public static final int CF_SECOND_INT = 2;
    public static final int CF_ENABLED = 3;

    public static int serverPasswordId = ContactFields.OUTGOING_PASSWORD;
    public static int serverTokenId = 3199;

    private FieldIds() {
    }
}
