package com.pelvitec.messaging;

import com.pelvitec.im.ImResponse;

/**
 * The device's answer to the relay's SendMessage request.
 */
public class SendMessageResponse extends ImResponse {

    public SendMessageResponse() {
        super();
    }
}
