package com.pelvitec.im;

/**
 * The device's answer to the relay's OwnerUpdate request.
 */
public class OwnerUpdateResponse extends ImResponse {

    public OwnerUpdateResponse() {
        super();
    }
}
