package com.pelvitec.Z7.shared;

/**
 * Ids of the instant messaging callbacks that the engine sends to its clients, in the same
 * "event-id" space as CallbackType. IM codes start at 300.
 */
public enum AccountRef implements IntProvider {
    IM_CALLBACK_INCOMING_MESSAGE,
    IM_CALLBACK_SEND_MESSAGE_ERROR,
    IM_CALLBACK_ROSTER_UPDATED,
    IM_CALLBACK_CONTACT_ADDED,
    IM_CALLBACK_CONTACT_CHANGED,
    IM_CALLBACK_CONTACT_REMOVED,
    IM_CALLBACK_CONTACT_PRESENCE_UPDATED,
    IM_CALLBACK_PRESENCE_UPDATE_ERROR,
    IM_CALLBACK_CONTACT_JOINED,
    IM_CALLBACK_CONTACT_LEFT;

    static int CODE_BASE = 300;

    @Override
    public int count() {
        return ordinal() + CODE_BASE;
    }

    public int getCode() {
        return count();
    }

    public int getId() {
        return count();
    }

    /**
     * @return the matching AccountRef or null if the code is out of range.
     */
    public static AccountRef fromId(int code) {
        AccountRef values[] = AccountRef.values();
        code -= CODE_BASE;
        if (code < 0 || code >= values.length) {
            return null;
        } else {
            return values[code];
        }
    }
}
