package com.pelvitec.protocol;

import java.util.List;

/**
 * Subscribes the account's phone numbers for IM presence on the relay (packet type 30).
 */
public class SubscriptionRequest extends Z7ProtocolBase {

    public SubscriptionRequest() {
        super();
    }

    public void setAccountName(String name) {
        put(KEY_ACCOUNT_NAME, name);
    }

    public void setPhoneNumbers(List numbers) {
        put(KEY_PHONE_NUMBERS, numbers);
    }
}
