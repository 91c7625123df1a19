package com.pelvitec.Z7.shared;

/**
 * Ids of the callbacks that the engine sends to its clients (the "what" of a Z7ServiceCallback and
 * the "event-id" of a callback Bundle). Codes start at 1, so a missing id (0) maps to no constant.
 */
public enum CallbackType implements IntProvider {
    Z7_CALLBACK_CONTENT_UPDATE_STARTED,
    Z7_CALLBACK_CONTENT_UPDATE_COMPLETED,
    Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE,
    Z7_CALLBACK_CONNECT_STATE_CHANGED,
    Z7_CALLBACK_SERVICE_STATE_CHANGED,
    Z7_CALLBACK_CONNECTION_FAILED,
    Z7_CALLBACK_ENDPOINT_NOT_CONNECTED,
    Z7_CALLBACK_LOGIN_RESULT,
    Z7_CALLBACK_RELOGIN_REQUIRED,
    Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH,
    Z7_CALLBACK_IGNORE_CERT_REQUIRED,
    Z7_CALLBACK_PROVISIONING_SUCCESS,
    Z7_CALLBACK_PROVISIONING_FAILED,
    Z7_CALLBACK_PROVISIONING_CERTIFICATE_REQUIRED,
    Z7_CALLBACK_ACCOUNT_ADDED,
    Z7_CALLBACK_ACCOUNT_REMOVED,
    Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED,
    Z7_CALLBACK_SET_DEVICE_ADMIN,
    Z7_CALLBACK_ENTER_DEVICE_PASSWORD,
    Z7_CALLBACK_UPGRADE_AVAILABLE,
    Z7_CALLBACK_UPGRADE_DOWNLOADED,
    Z7_CALLBACK_SEARCH_DONE,
    Z7_CALLBACK_EMAIL_POLL_STARTED,
    Z7_CALLBACK_EMAIL_SEND_FAILED,
    Z7_CALLBACK_EMAIL_DELETE_FAILED,
    Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS,
    Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED,
    Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED,
    Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED,
    Z7_NOTIFY_ACCOUNT_STATUS_CHANGED,
    Z7_NOTIFY_ENDPOINT_STATUS_CHANGED;

    static int CODE_BASE = 1;

    @Override
    public int count() {
        return ordinal() + CODE_BASE;
    }

    public int getCode() {
        return count();
    }

    public int getValue() {
        return count();
    }

    public int getId() {
        return count();
    }

    public int getEventId() {
        return count();
    }

    /**
     * Maps a callback id to its constant.
     *
     * @return the matching CallbackType or null if the id is out of range.
     */
    public static CallbackType fromId(int id) {
        CallbackType values[] = CallbackType.values();
        id -= CODE_BASE;
        if (id < 0 || id >= values.length) {
            return null;
        } else {
            return values[id];
        }
    }

    public static CallbackType fromValue(int value) {
        return fromId(value);
    }

    public static CallbackType fromCode(int code) {
        return fromId(code);
    }

    public static CallbackType fromWhat(int what) {
        return fromId(what);
    }
}
