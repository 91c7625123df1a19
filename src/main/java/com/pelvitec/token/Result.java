/*
 * Defines integer-coded result values and the checks that classify them. Each code packs a group
 * into bits 16 to 29 and a 16-bit value into bits 0 to 15, and makeTagged also sets the two top
 * bits, which isTagged and the failure checks read back while isRaw and the success checks test
 * for their absence. Most alias fields reference the same instance as a numbered constant, while a
 * few aliases are built as instances of their own. Group 5 codes carrying 0xFF00 in the value form
 * a nack space: ofByte puts a reason byte into the low eight bits, isMarker recognises such codes
 * and lowByte reads the byte back. The short methods near the end forward to these few checks
 * under other names.
 */
package com.pelvitec.token;

/**
 * Instances compare by their int code in equals and hashCode, so two separately built Results with
 * the same code are equal, while == holds just between a constant and the aliases that reference
 * the same object.
 */
public class Result {
    /**
     * Code 0 is raw, group 0 and value 0; OK, SUCCESS, SUCCEEDED and Z7_OK all reference this
     * instance, and toString prints it as "0".
     */
    public static final Result NONE = new Result(0);

    /**
     * Raw constants leave the top two bits clear, so isRaw and the success checks return true for
     * them; for example RAW_1_3 is 1 << 16 | 3 = 0x00010003, group 1, value 3.
     */
    public static final Result RAW_1_1 = new Result(makeRaw(1, 1));
    public static final Result RAW_1_2 = new Result(makeRaw(1, 2));
    public static final Result RAW_1_3 = new Result(makeRaw(1, 3));
    public static final Result RAW_1_4 = new Result(makeRaw(1, 4));
    public static final Result RAW_1_5 = new Result(makeRaw(1, 5));

    public static final Result RAW_3_1 = new Result(makeRaw(3, 1));
    public static final Result RAW_3_2 = new Result(makeRaw(3, 2));

    /**
     * Tagged constants set both top bits above the group and value, so isTagged and the failure
     * checks return true; for example TAG_1_2 is 0xC0000000 | 0x00010000 | 2 = 0xC0010002, and
     * groupOf gives 1.
     */
    public static final Result TAG_1_1 = new Result(makeTagged(1, 1));
    public static final Result TAG_1_2 = new Result(makeTagged(1, 2));
    public static final Result TAG_1_3 = new Result(makeTagged(1, 3));
    public static final Result TAG_1_4 = new Result(makeTagged(1, 4));
    public static final Result TAG_1_5 = new Result(makeTagged(1, 5));
    public static final Result TAG_1_6 = new Result(makeTagged(1, 6));
    public static final Result TAG_1_7 = new Result(makeTagged(1, 7));
    public static final Result TAG_1_8 = new Result(makeTagged(1, 8));
    public static final Result TAG_1_9 = new Result(makeTagged(1, 9));
    public static final Result TAG_1_10 = new Result(makeTagged(1, 10));
    public static final Result TAG_1_11 = new Result(makeTagged(1, 11));
    public static final Result TAG_1_12 = new Result(makeTagged(1, 12));
    public static final Result TAG_1_13 = new Result(makeTagged(1, 13));
    public static final Result TAG_1_14 = new Result(makeTagged(1, 14));
    public static final Result TAG_1_15 = new Result(makeTagged(1, 15));
    public static final Result TAG_1_16 = new Result(makeTagged(1, 16));
    public static final Result TAG_1_17 = new Result(makeTagged(1, 17));
    public static final Result TAG_1_18 = new Result(makeTagged(1, 18));
    public static final Result TAG_1_19 = new Result(makeTagged(1, 19));
    public static final Result TAG_1_20 = new Result(makeTagged(1, 20));
    public static final Result TAG_1_21 = new Result(makeTagged(1, 21));
    public static final Result TAG_1_22 = new Result(makeTagged(1, 22));
    public static final Result TAG_1_23 = new Result(makeTagged(1, 23));
    public static final Result TAG_1_24 = new Result(makeTagged(1, 24));
    public static final Result TAG_1_25 = new Result(makeTagged(1, 25));
    public static final Result TAG_1_26 = new Result(makeTagged(1, 26));
    public static final Result TAG_1_27 = new Result(makeTagged(1, 27));
    public static final Result TAG_1_28 = new Result(makeTagged(1, 28));
    public static final Result TAG_1_29 = new Result(makeTagged(1, 29));
    public static final Result TAG_1_30 = new Result(makeTagged(1, 30));
    public static final Result TAG_1_31 = new Result(makeTagged(1, 31));
    public static final Result TAG_1_32 = new Result(makeTagged(1, 32));
    public static final Result TAG_1_33 = new Result(makeTagged(1, 33));
    public static final Result TAG_1_34 = new Result(makeTagged(1, 34));
    public static final Result TAG_1_35 = new Result(makeTagged(1, 35));
    public static final Result TAG_1_36 = new Result(makeTagged(1, 36));
    public static final Result TAG_1_37 = new Result(makeTagged(1, 37));

    public static final Result TAG_2_1 = new Result(makeTagged(2, 1));
    public static final Result TAG_2_2 = new Result(makeTagged(2, 2));
    public static final Result TAG_2_3 = new Result(makeTagged(2, 3));
    public static final Result TAG_2_4 = new Result(makeTagged(2, 4));
    public static final Result TAG_2_5 = new Result(makeTagged(2, 5));
    public static final Result TAG_2_6 = new Result(makeTagged(2, 6));

    public static final Result TAG_3_1 = new Result(makeTagged(3, 1));
    public static final Result TAG_3_2 = new Result(makeTagged(3, 2));
    public static final Result TAG_3_3 = new Result(makeTagged(3, 3));
    public static final Result TAG_3_4 = new Result(makeTagged(3, 4));
    public static final Result TAG_3_5 = new Result(makeTagged(3, 5));
    public static final Result TAG_3_6 = new Result(makeTagged(3, 6));
    public static final Result TAG_3_7 = new Result(makeTagged(3, 7));

    public static final Result TAG_4_1 = new Result(makeTagged(4, 1));
    public static final Result TAG_4_2 = new Result(makeTagged(4, 2));
    public static final Result TAG_4_3 = new Result(makeTagged(4, 3));
    public static final Result TAG_4_4 = new Result(makeTagged(4, 4));
    public static final Result TAG_4_5 = new Result(makeTagged(4, 5));
    public static final Result TAG_4_6 = new Result(makeTagged(4, 6));
    public static final Result TAG_4_7 = new Result(makeTagged(4, 7));
    public static final Result TAG_4_8 = new Result(makeTagged(4, 8));
    public static final Result TAG_4_9 = new Result(makeTagged(4, 9));
    public static final Result TAG_4_10 = new Result(makeTagged(4, 10));
    public static final Result TAG_4_11 = new Result(makeTagged(4, 11));
    public static final Result TAG_4_12 = new Result(makeTagged(4, 12));
    public static final Result TAG_4_13 = new Result(makeTagged(4, 13));
    public static final Result TAG_4_14 = new Result(makeTagged(4, 14));
    public static final Result TAG_4_15 = new Result(makeTagged(4, 15));
    public static final Result TAG_4_16 = new Result(makeTagged(4, 16));

    /**
     * These group 5 codes are ordinary tagged codes: TAG_5_3 is 0xC0050003, and masking it with
     * 0xC005FF00 gives 0xC0050000, so isMarker is false for them, yet isTaggedOrMarker still
     * accepts them because it checks the group alone.
     */
    public static final Result TAG_5_1 = new Result(makeTagged(5, 1));
    public static final Result TAG_5_2 = new Result(makeTagged(5, 2));
    public static final Result TAG_5_3 = new Result(makeTagged(5, 3));
    public static final Result TAG_5_4 = new Result(makeTagged(5, 4));
    public static final Result TAG_5_6 = new Result(makeTagged(5, 6));
    /**
     * Code 0xC005FF00 is the nack base: isMarker tests for all of its bits and ofByte ORs a reason
     * byte into its low eight bits, which are zero here, so this constant is itself a marker with
     * reason 0.
     */
    public static final Result TAG_5_65280 = new Result(makeTagged(5, 65280));

    public static final Result RAW_6_1 = new Result(makeRaw(6, 1));
    public static final Result RAW_6_2 = new Result(makeRaw(6, 2));

    public static final Result TAG_6_1 = new Result(makeTagged(6, 1));
    public static final Result TAG_6_2 = new Result(makeTagged(6, 2));
    public static final Result TAG_6_3 = new Result(makeTagged(6, 3));
    public static final Result TAG_6_4 = new Result(makeTagged(6, 4));
    public static final Result TAG_6_5 = new Result(makeTagged(6, 5));

    public static final Result TAG_7_1 = new Result(makeTagged(7, 1));
    public static final Result TAG_7_2 = new Result(makeTagged(7, 2));
    public static final Result TAG_7_3 = new Result(makeTagged(7, 3));
    /**
     * Values above 255 still fit the 16-bit value field: 257 is 0x101, giving 0xC0070101, and
     * groupOf still returns 7.
     */
    public static final Result TAG_7_257 = new Result(makeTagged(7, 257));
    public static final Result TAG_7_258 = new Result(makeTagged(7, 258));
    public static final Result TAG_7_259 = new Result(makeTagged(7, 259));
    public static final Result TAG_7_260 = new Result(makeTagged(7, 260));
    public static final Result TAG_7_261 = new Result(makeTagged(7, 261));
    public static final Result TAG_7_262 = new Result(makeTagged(7, 262));
    public static final Result TAG_7_263 = new Result(makeTagged(7, 263));
    public static final Result TAG_7_264 = new Result(makeTagged(7, 264));
    public static final Result TAG_7_265 = new Result(makeTagged(7, 265));
    public static final Result TAG_7_266 = new Result(makeTagged(7, 266));
    public static final Result TAG_7_267 = new Result(makeTagged(7, 267));

    public static final Result TAG_8_1 = new Result(makeTagged(8, 1));
    public static final Result TAG_8_2 = new Result(makeTagged(8, 2));
    public static final Result TAG_8_3 = new Result(makeTagged(8, 3));
    public static final Result TAG_8_4 = new Result(makeTagged(8, 4));
    public static final Result TAG_8_5 = new Result(makeTagged(8, 5));
    public static final Result TAG_8_6 = new Result(makeTagged(8, 6));
    public static final Result TAG_8_7 = new Result(makeTagged(8, 7));
    public static final Result TAG_8_8 = new Result(makeTagged(8, 8));
    public static final Result TAG_8_9 = new Result(makeTagged(8, 9));
    public static final Result TAG_8_10 = new Result(makeTagged(8, 10));
    public static final Result TAG_8_11 = new Result(makeTagged(8, 11));
    /**
     * Holds the same code, 0xC008000B, as TAG_8_11 but is a separate object: equals and hashCode
     * treat the two alike, and == does not.
     */
    public static final Result TAG_8_11_ALT = new Result(makeTagged(8, 11));

    public static final Result TAG_9_1 = new Result(makeTagged(9, 1));
    public static final Result TAG_9_2 = new Result(makeTagged(9, 2));
    public static final Result TAG_9_3 = new Result(makeTagged(9, 3));
    public static final Result TAG_9_4 = new Result(makeTagged(9, 4));

    public static final Result TAG_10_1 = new Result(makeTagged(10, 1));
    public static final Result TAG_10_2 = new Result(makeTagged(10, 2));

    public static final Result TAG_11_1 = new Result(makeTagged(11, 1));
    public static final Result TAG_11_2 = new Result(makeTagged(11, 2));

    // Names the callers use for the codes above (the new layer's names and the older Z7_ names).
    public static final Result OK = NONE;
    /**
     * Each alias here references its target instance rather than building a new one, so SUCCESS ==
     * NONE and IGNORED == RAW_1_1 hold by reference as well as by equals.
     */
    public static final Result SUCCESS = NONE;
    public static final Result SUCCEEDED = NONE;
    public static final Result Z7_OK = NONE;
    public static final Result Z7_S_NOTHING_TO_DO = RAW_1_1;
    public static final Result IGNORED = RAW_1_1;
    public static final Result Z7_S_CONSUMED = RAW_1_2;
    public static final Result Z7_S_QUEUED = RAW_1_3;
    public static final Result QUEUED = RAW_1_3;
    public static final Result REQUEUED = RAW_1_3;
    public static final Result Z7_S_NOT_FINISHED = RAW_1_4;
    public static final Result PENDING = RAW_1_4;
    public static final Result IN_PROGRESS = RAW_1_4;
    public static final Result WAITING = RAW_1_4;
    public static final Result Z7_S_PARTIAL_SUCCESS = RAW_1_5;
    public static final Result PARTIAL = RAW_1_5;
    /**
     * CONTINUE is a separate raw instance with code 0x00010006, group 1 and value 6, which no
     * numbered constant shares and which ALL_VALUES does not list.
     */
    public static final Result CONTINUE = new Result(makeRaw(1, 6));
    public static final Result Z7_S_SYNC_ITEM_ADDED = RAW_3_1;
    public static final Result ADDED = RAW_3_1;
    public static final Result Z7_S_SYNC_ITEM_UPDATED = RAW_3_2;
    public static final Result UPDATED = RAW_3_2;
    /**
     * UNCHANGED is built with makeTagged(6, 6), giving code 0xC0060006, so isFailure and isFatal
     * report true for it; NO_VALUE is likewise tagged, at 0xC0060007.
     */
    public static final Result UNCHANGED = new Result(makeTagged(6, 6));
    public static final Result NO_VALUE = new Result(makeTagged(6, 7));

    public static final Result Z7_E_OUT_OF_MEMORY = TAG_1_1;
    public static final Result OUT_OF_MEMORY = TAG_1_1;
    public static final Result Z7_E_INVALID_PARAMETER = TAG_1_2;
    public static final Result INVALID_PARAMETER = TAG_1_2;
    public static final Result INVALID_ARGUMENT = TAG_1_2;
    public static final Result BAD_PARAMETERS = TAG_1_2;
    public static final Result Z7_E_UNSUPPORTED = TAG_1_3;
    public static final Result UNSUPPORTED = TAG_1_3;
    public static final Result NOT_SUPPORTED = TAG_1_3;
    public static final Result NOT_HANDLED = TAG_1_3;
    public static final Result UNHANDLED = TAG_1_3;
    public static final Result NOT_IMPLEMENTED = TAG_1_3;
    public static final Result UNSUPPORTED_TASK = TAG_1_3;
    public static final Result UNKNOWN_PACKAGE_TYPE = TAG_1_3;
    public static final Result Z7_E_FAIL = TAG_1_4;
    public static final Result FAIL = TAG_1_4;
    public static final Result FAILED = TAG_1_4;
    public static final Result FAILURE = TAG_1_4;
    public static final Result ERROR = TAG_1_4;
    public static final Result GENERAL_ERROR = TAG_1_4;
    public static final Result GENERIC_ERROR = TAG_1_4;
    public static final Result Z7_E_NOT_FOUND = TAG_1_5;
    public static final Result NOT_FOUND = TAG_1_5;
    public static final Result Z7_E_INVALID_STATE = TAG_1_6;
    public static final Result INVALID_OPERATION = TAG_1_6;
    public static final Result Z7_E_NOT_READY = TAG_1_7;
    public static final Result NOT_READY = TAG_1_7;
    public static final Result Z7_E_INVALID_DATA = TAG_1_8;
    public static final Result INVALID_DATA = TAG_1_8;
    public static final Result INVALID_CONTENT = TAG_1_8;
    public static final Result INVALID_TASK_DATA = TAG_1_8;
    public static final Result MISSING_DATA = TAG_1_8;
    public static final Result Z7_E_CANCELED = TAG_1_9;
    public static final Result CANCELED = TAG_1_9;
    public static final Result CANCELLED = TAG_1_9;
    public static final Result Z7_E_OVERFLOW = TAG_1_10;
    public static final Result Z7_E_FILE_TOO_LARGE = TAG_1_11;
    public static final Result FILE_TOO_BIG = TAG_1_11;
    public static final Result ITEM_TOO_LARGE = TAG_1_11;
    /**
     * TIMEOUT and Z7_E_TIMEOUT reference the TAG_1_12 instance, which isTaggedOrMarker matches by
     * ==; a new Result(TAG_1_12.getCode()) has the same code but is not matched there, so isFatal
     * returns true for it.
     */
    public static final Result Z7_E_TIMEOUT = TAG_1_12;
    public static final Result TIMEOUT = TAG_1_12;
    public static final Result Z7_E_TOO_MANY_ATTEMPTS = TAG_1_13;
    public static final Result RETRY_LIMIT_REACHED = TAG_1_13;
    public static final Result Z7_E_UTILITY_ERROR = TAG_1_14;
    public static final Result Z7_E_PERSISTENCE_ERROR = TAG_1_15;
    public static final Result STORAGE_FAILED = TAG_1_15;
    public static final Result Z7_E_TRANS_UNSUPPORTED_FEATURE = TAG_1_16;
    /**
     * These share the TAG_1_17 instance, the other object that isTaggedOrMarker accepts by
     * reference outside group 5.
     */
    public static final Result Z7_E_TEMPORARY_FAILURE = TAG_1_17;
    public static final Result TEMPORARY_FAILURE = TAG_1_17;
    public static final Result NOT_AUTHORIZED = TAG_1_18;
    public static final Result NOT_ALLOWED = TAG_1_19;
    public static final Result REJECTED = TAG_1_20;
    public static final Result PASSWORD_FAILURE = TAG_1_21;
    public static final Result SERVICE_UNAVAILABLE = TAG_1_22;
    /**
     * EMPTY is built raw as makeRaw(1, 7) = 0x00010007, so the success checks return true for it.
     */
    public static final Result EMPTY = new Result(makeRaw(1, 7));
    public static final Result NO_RESPONSE = TAG_1_24;
    public static final Result PROCESSING_FAILED = TAG_1_25;
    public static final Result PERMANENTLY_FAILED = TAG_1_26;
    public static final Result UPDATE_PROFILE_FAILED = TAG_1_27;
    public static final Result SUPERSEDED = TAG_1_28;
    public static final Result REMOTE_FAILURE = TAG_1_29;
    public static final Result SPECIFIC_ERROR = TAG_1_30;
    public static final Result SILENT_ERROR = TAG_1_31;
    public static final Result EMPTY_REQUEST = TAG_1_32;
    public static final Result DEFAULT = TAG_1_33;

    public static final Result Z7_E_SERIALIZE_FAILURE = TAG_2_1;
    public static final Result SERIALIZE_FAILED = TAG_2_1;
    public static final Result Z7_E_COMPRESSION_FAILED = TAG_2_2;
    public static final Result Z7_E_ENCRYPTION_FAILED = TAG_2_3;
    public static final Result Z7_E_DESERIALIZE_FAILURE = TAG_2_4;
    public static final Result DESERIALIZE_FAILED = TAG_2_4;
    public static final Result DECODE_FAILURE = TAG_2_4;
    public static final Result PARSE_FAILURE = TAG_2_4;
    public static final Result Z7_E_CODEC_CREATION_FAILURE = TAG_2_5;
    public static final Result Z7_E_UNSUPPORTED_CODEC = TAG_2_6;
    /**
     * IO_ERROR, READ_FAILED and WRITE_FAILED are new tagged instances in group 2 with values 7, 8
     * and 9 (0xC0020007 to 0xC0020009), and each _ERROR name references the matching instance.
     */
    public static final Result IO_ERROR = new Result(makeTagged(2, 7));
    public static final Result STREAM_ERROR = IO_ERROR;
    public static final Result READ_FAILED = new Result(makeTagged(2, 8));
    public static final Result READ_ERROR = READ_FAILED;
    public static final Result WRITE_FAILED = new Result(makeTagged(2, 9));
    public static final Result WRITE_ERROR = WRITE_FAILED;

    public static final Result Z7_E_SYNC_CONFLICT_DETECTED = TAG_3_1;
    public static final Result CONFLICT = TAG_3_1;
    public static final Result Z7_E_SYNC_CONFLICT_RESOLVED = TAG_3_2;
    public static final Result CONFLICT_RESOLVED = TAG_3_2;
    public static final Result Z7_E_SYNC_INVALID_UPDATE = TAG_3_3;
    public static final Result INVALID_UPDATE = TAG_3_3;
    public static final Result Z7_E_SYNC_OLD_UDPATE = TAG_3_4;
    public static final Result OLD_UPDATE = TAG_3_4;
    public static final Result REMOVED = TAG_3_5;
    public static final Result NOT_IN_MAP = TAG_3_6;
    public static final Result ALREADY_MAPPED = TAG_3_7;

    public static final Result Z7_E_SOCKET_SEND_FAILED = TAG_4_1;
    public static final Result SEND_FAILED = TAG_4_1;
    public static final Result Z7_E_SOCKET_RECEIVE_FAILED = TAG_4_2;
    public static final Result Z7_E_PACKET_TIMED_OUT = TAG_4_3;
    public static final Result CONNECTION_FAILURE = TAG_4_4;
    public static final Result CONNECTION_ERROR = TAG_4_4;
    public static final Result connectionFailed = TAG_4_4;
    public static final Result NO_CONNECTION = TAG_4_5;
    public static final Result OFFLINE = TAG_4_5;
    public static final Result NEEDS_CONNECTION = TAG_4_6;
    public static final Result RELAY_DISCONNECTED = TAG_4_7;
    public static final Result RESET_CONNECTION = TAG_4_8;
    public static final Result RESET_SOCKET = TAG_4_9;
    public static final Result ACK_FAILED = TAG_4_10;

    /** The transport nack code space: ofByte(reason) gives one nack per reason byte. */
    public static final Result NACK = TAG_5_65280;
    public static final Result NACKED = TAG_5_65280;
    public static final Result Z7_E_TRANSPORT_NACK_CODE_SPACE = TAG_5_65280;

    public static final Result UNKNOWN_SETTING = TAG_6_1;
    public static final Result VALUE_TOO_LOW = TAG_6_2;
    public static final Result VALUE_TOO_HIGH = TAG_6_3;
    public static final Result LIMIT_CHECK_FAILED = TAG_6_4;
    public static final Result DEFAULT_CONFLICT = TAG_6_5;



    /**
     * The shift binds tighter than |, so this is 0xC0000000 | (group << 16) | value. The group
     * must stay below 0x4000 and the value below 0x10000; a value of 0x10001 in group 2 gives
     * 0x30001 in the low bits, which groupOf reads as group 3.
     */
    private static int makeTagged(int group, int value) {
        return 0xC0000000 | group << 16 | value;
    }

    /**
     * Uses the same packing without the top bits, so isRaw is true for the result as long as the
     * group is below 0x4000; makeRaw(6, 2) is 0x00060002.
     */
    private static int makeRaw(int group, int value) {
        return group << 16 | value;
    }

    /**
     * Masking with 0x3FFF0000 clears the two top bits before the shift, so the result lies from 0
     * to 0x3FFF and is never negative; 0xC005FF07 gives 5. The raw and tagged forms give the same
     * group, for example 6 for both RAW_6_1 and TAG_6_1.
     */
    public static int groupOf(Result result) {
        return (result.code & 0x3FFF0000) >> 16;
    }

    /**
     * Holds the packed code that equals, hashCode and every classification method read; it is
     * package-visible and not final.
     */
    int code;
    /**
     * Accepts any int as it is; new Result(0x40000000) counts as tagged with group 0, since
     * isTagged needs just one of the two top bits.
     */
    public Result(int code) {
        this.code = code;
    }

    /**
     * Prints hex without padding or prefix: NONE prints "0", RAW_1_3 prints "10003" and TAG_1_2
     * prints "c0010002".
     */
    public String toString() {
        return "" + Integer.toHexString(code);
    }

    /**
     * Returns the same field as code().
     */
    public int getCode() {
        return code;
    }

    /**
     * Is true when either of the two top bits is set, so this check and isRaw are exact
     * complements for every code.
     */
    public static final boolean isTagged(Result r) {
        return (r.code & 0xC0000000) != 0;
    }

    public static final boolean isRaw(Result r) {
        return (r.code & 0xC0000000) == 0;
    }

    /**
     * Requires group 5 and every bit of 0xC005FF00, meaning both top bits and all of 0xFF00 in the
     * value. ofByte(7) = 0xC005FF07 passes; TAG_5_3 masks to 0xC0050000 and fails; a raw
     * 0x0005FF00 fails because its top bits are missing.
     */
    public static final boolean isMarker(Result r) {
        return groupOf(r) == 5 && (r.code & TAG_5_65280.code) == TAG_5_65280.code;
    }


    /**
     * Keeps the low eight bits as a signed byte, so reasons from 0x80 to 0xFF come back negative:
     * ofByte(200) gives 0xC005FFC8, this method returns -56, and masking with 0xFF recovers 200.
     */
    public static final byte lowByte(Result r) {
        return (byte) (r.code & 0xFF);
    }

    /**
     * The & applies before the |, so just the low eight bits of v are used: ofByte(0x1FF) and
     * ofByte(-1) both give 0xC005FFFF. Each call builds a new instance, so its results compare by
     * equals rather than by ==.
     */
    public static Result ofByte(int v) {
        return new Result(TAG_5_65280.code | v & 0xFF);
    }

    /**
     * Is true for tagged codes in group 5, markers included, and for the exact TAG_1_17 and
     * TAG_1_12 objects, which the == tests compare by reference. Raw codes return false even in
     * group 5, because isTagged is checked first.
     */
    public static boolean isTaggedOrMarker(Result r) {
        return isTagged(r) && (groupOf(r) == 5 || r == Result.TAG_1_17 || r == Result.TAG_1_12);
    }


    public int code() {
        return code;
    }

    /**
     * Returns the code, so Results that are equal under equals hash alike, for example TAG_8_11
     * and TAG_8_11_ALT.
     */
    public int hashCode() {
        return code;
    }

    // The same checks under the names the callers use.
    public static boolean isFailure(Result r) { return isTagged(r); }
    public static boolean isError(Result r) { return isTagged(r); }
    public static boolean failed(Result r) { return isTagged(r); }
    public static boolean Z7_FAILED(Result r) { return isTagged(r); }
    /** A failure ends the request at once; a success still waits for its response. */
    public static boolean isCompleted(Result r) { return isTagged(r); }
    /**
     * These names forward to isRaw, so any code with both top bits clear counts as a success,
     * including CONTINUE and EMPTY.
     */
    public static boolean isSuccess(Result r) { return isRaw(r); }
    public static boolean succeeded(Result r) { return isRaw(r); }
    public static boolean isOk(Result r) { return isRaw(r); }
    public static boolean Z7_SUCCEEDED(Result r) { return isRaw(r); }
    /**
     * Both return groupOf, the group field rather than the full code; for TIMEOUT that is 1.
     */
    public static int Z7_RESULT_GROUP(Result r) { return groupOf(r); }
    public static int getStatusCode(Result r) { return groupOf(r); }
    /**
     * These four names all mean isMarker, which recognises just the group 5 nack codes with 0xFF00
     * in the value; other tagged failures, such as TIMEOUT, return false here.
     */
    public static boolean isTransportFailure(Result r) { return isMarker(r); }
    public static boolean isRetryable(Result r) { return isMarker(r); }
    public static boolean hasErrorCode(Result r) { return isMarker(r); }
    public static boolean Z7_IS_TRANSPORT_NACK(Result r) { return isMarker(r); }
    /**
     * Each returns the signed low byte, which is the nack reason for codes built by ofByte; for
     * other codes it is simply the low value byte, for example 0x0C for TAG_1_12.
     */
    public static byte transportCode(Result r) { return lowByte(r); }
    public static byte getErrorCode(Result r) { return lowByte(r); }
    public static byte Z7_GET_TRANSPORT_NACK_REASON_CODE(Result r) { return lowByte(r); }
    /**
     * Both build a nack through ofByte, so the reason is cut to eight bits.
     */
    public static Result fromCode(int reason) { return ofByte(reason); }
    public static Result Z7_MAKE_TRANSPORT_NACK_ERROR(int reason) { return ofByte(reason); }
    /**
     * Both forward to isTaggedOrMarker: TIMEOUT and every tagged group 5 code give true, and FAIL
     * gives false.
     */
    public static boolean isTemporaryFailure(Result r) { return isTaggedOrMarker(r); }
    public static boolean Z7_IS_TEMPORARY_DATA_ERROR(Result r) { return isTaggedOrMarker(r); }
    /**
     * Is true for tagged codes that isTaggedOrMarker rejects: FAIL (TAG_1_4) gives true, while
     * TIMEOUT and any ofByte nack give false, and raw successes give false because they are not
     * tagged.
     */
    public static boolean isFatal(Result r) { return isTagged(r) && !isTaggedOrMarker(r); }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without reading o.
        if (!(o instanceof Result)) return false;
        return ((Result)o).code == code;
    }

    /**
     * Lists the numbered constants in declaration order, including both TAG_8_11 and the equal
     * TAG_8_11_ALT. It is declared after them, and static fields initialise in textual order, so
     * no element is null. Separately built aliases such as CONTINUE, EMPTY, UNCHANGED, NO_VALUE,
     * IO_ERROR, READ_FAILED and WRITE_FAILED are not in it.
     */
    private static Result[] ALL_VALUES = new Result[] {
        NONE, 
        RAW_1_1, 
        RAW_1_2, 
        RAW_1_3, 
        RAW_1_4, 
        RAW_1_5, 
        RAW_3_1, 
        RAW_3_2, 
        TAG_1_1, 
        TAG_1_2, 
        TAG_1_3, 
        TAG_1_4, 
        TAG_1_5, 
        TAG_1_6, 
        TAG_1_7, 
        TAG_1_8, 
        TAG_1_9, 
        TAG_1_10, 
        TAG_1_11, 
        TAG_1_12, 
        TAG_1_13, 
        TAG_1_14, 
        TAG_1_15, 
        TAG_1_16, 
        TAG_1_17, 
        TAG_1_18, 
        TAG_1_19, 
        TAG_1_20, 
        TAG_1_21, 
        TAG_1_22, 
        TAG_1_23, 
        TAG_1_24, 
        TAG_1_25, 
        TAG_1_26, 
        TAG_1_27, 
        TAG_1_28, 
        TAG_1_29, 
        TAG_1_30, 
        TAG_1_31, 
        TAG_1_32, 
        TAG_1_33, 
        TAG_1_34, 
        TAG_1_35, 
        TAG_1_36, 
        TAG_1_37, 
        TAG_2_1, 
        TAG_2_2, 
        TAG_2_3, 
        TAG_2_4, 
        TAG_2_5, 
        TAG_2_6, 
        TAG_3_1, 
        TAG_3_2, 
        TAG_3_3, 
        TAG_3_4, 
        TAG_3_5, 
        TAG_3_6, 
        TAG_3_7, 
        TAG_4_1, 
        TAG_4_2, 
        TAG_4_3, 
        TAG_4_4, 
        TAG_4_5, 
        TAG_4_6, 
        TAG_4_7, 
        TAG_4_8, 
        TAG_4_9, 
        TAG_4_10, 
        TAG_4_11, 
        TAG_4_12, 
        TAG_4_13, 
        TAG_4_14, 
        TAG_4_15, 
        TAG_4_16, 
        TAG_5_1, 
        TAG_5_2, 
        TAG_5_3, 
        TAG_5_4, 
        TAG_5_6, 
        TAG_5_65280, 
        RAW_6_1, 
        RAW_6_2, 
        TAG_6_1, 
        TAG_6_2, 
        TAG_6_3, 
        TAG_6_4, 
        TAG_6_5, 
        TAG_7_1, 
        TAG_7_2, 
        TAG_7_3, 
        TAG_7_257, 
        TAG_7_258, 
        TAG_7_259, 
        TAG_7_260, 
        TAG_7_261, 
        TAG_7_262, 
        TAG_7_263, 
        TAG_7_264, 
        TAG_7_265, 
        TAG_7_266, 
        TAG_7_267, 
        TAG_8_1, 
        TAG_8_2, 
        TAG_8_3, 
        TAG_8_4, 
        TAG_8_5, 
        TAG_8_6, 
        TAG_8_7, 
        TAG_8_8, 
        TAG_8_9, 
        TAG_8_10, 
        TAG_8_11, 
        TAG_8_11_ALT, 
        TAG_9_1, 
        TAG_9_2, 
        TAG_9_3, 
        TAG_9_4, 
        TAG_10_1, 
        TAG_10_2, 
        TAG_11_1, 
        TAG_11_2
    };
}
