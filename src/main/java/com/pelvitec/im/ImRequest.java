package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

/**
 * An IM request of the device about one user (the avatar request).
 */
public class ImRequest extends FeedEntry {

    public ImRequest() {
        super();
    }

    public void setUsername(String username) {
        put(Z7ProtocolBase.KEY_USER_ID, username);
    }

    public String getUsername() {
        return getString(Z7ProtocolBase.KEY_USER_ID);
    }
}
