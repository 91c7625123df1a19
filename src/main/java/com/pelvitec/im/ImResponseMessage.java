package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

/**
 * The relay's answer to an IM request of the device: a failure, or flags about the result.
 */
public class ImResponseMessage extends ImResponse {

    public ImResponseMessage(FeedEntry entry) {
        super(entry);
    }

    /** Whether the flag bits are set (the default when the answer has no flags). */
    public boolean hasFlag(int flag, boolean defaultValue) {
        if (!containsKey(Z7ProtocolBase.KEY_FLAGS)) {
            return defaultValue;
        }
        return (getInt(Z7ProtocolBase.KEY_FLAGS) & flag) == flag;
    }
}
