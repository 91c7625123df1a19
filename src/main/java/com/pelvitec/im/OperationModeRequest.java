package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

/**
 * Asks the relay to switch the account's IM operation mode (0 offline, 1 standby, 2 online).
 */
public class OperationModeRequest extends FeedEntry {

    public OperationModeRequest() {
        super();
    }

    public void setMode(int mode) {
        put(Z7ProtocolBase.KEY_MODE, Integer.valueOf(mode));
    }

    public int getMode() {
        return getInt(Z7ProtocolBase.KEY_MODE, 0);
    }

    public void setProtocolVersion(String version) {
        put(Z7ProtocolBase.KEY_PROTOCOL_VERSION, version);
    }

    /** Going offline with state reset makes the relay forget the session. */
    public void setStateReset(boolean reset) {
        put(Z7ProtocolBase.KEY_STATE_RESET, Boolean.valueOf(reset));
    }
}
