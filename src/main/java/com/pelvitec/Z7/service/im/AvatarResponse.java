package com.pelvitec.Z7.service.im;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;

/**
 * The relay's answer to an avatar request: the user it is for, the image bytes and their hash, or
 * a Failure.
 */
class AvatarResponse {

    static final int KEY_ERROR = 1;
    static final int KEY_DATA = 2;

    private final FeedEntry entry;

    AvatarResponse(FeedEntry entry) {
        this.entry = entry;
    }

    boolean isError() {
        return getError() != null;
    }

    Failure getError() {
        return entry.getFailure(KEY_ERROR);
    }

    String getUserId() {
        return entry.getString(ContactFields.USERNAME);
    }

    byte[] getData() {
        return entry.getBytes(KEY_DATA);
    }

    String getHash() {
        return entry.getString(ContactFields.AVATAR_HASH);
    }
}
