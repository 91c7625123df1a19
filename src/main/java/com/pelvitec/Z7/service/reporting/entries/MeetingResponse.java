package com.pelvitec.Z7.service.reporting.entries;

/**
 * The ids go into binary data through MeetingStatusField.writeTo, and fromId maps them back.
 * Changing an id makes previously written values unreadable.
 */
public enum MeetingResponse {
    ACCEPT      ("accept",      3),
    DECLINE     ("decline",     4),
    TENTATIVE   ("tentative",   5);

    private final String value;
    private final int id;

    private MeetingResponse(String value, int id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public static MeetingResponse fromId(int id) {
        switch (id) {
        case 3:
            return ACCEPT;
        case 4:
            return DECLINE;
        case 5:
            return TENTATIVE;
        }
        // Any id other than 3, 4 or 5 gives null.
        return null;
    }
}
