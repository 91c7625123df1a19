package com.pelvitec.messaging;

import com.pelvitec.im.ImResponse;

/**
 * The device's answer to the relay's RosterUpdate request.
 */
public class RosterUpdateResponse extends ImResponse {

    public RosterUpdateResponse() {
        super();
    }
}
