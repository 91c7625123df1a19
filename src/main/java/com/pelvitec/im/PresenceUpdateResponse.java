package com.pelvitec.im;

/**
 * The device's answer to the relay's PresenceUpdate request.
 */
public class PresenceUpdateResponse extends ImResponse {

    public PresenceUpdateResponse() {
        super();
    }
}
