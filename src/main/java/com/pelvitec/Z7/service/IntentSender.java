package com.pelvitec.Z7.service;

import android.content.Intent;

/**
 * Class used to send events as client intents
 **/
public interface IntentSender {
    /**
     * Schedules an intent to be sent by the engine.
     * @param intent -- the intent 
     * @param whatKey -- extra data related to the intent
     * @param code -- intent's code, identifying the type of the operation (intent)
     * @param delta - time delta from now when the attempt to send the event/intent will be made
     * @param unique -- indicates whether this intent should be processed uniquely
     */
    public void send(Intent intent, Object whatKey, int code, long delta, boolean unique);

    /**
     * Sends the intent in a fire-and-forget manner
     */
    public void send(Intent intent, int code);

    /**
     * The fire-and-forget send, under the name the accounts call.
     */
    default void broadcast(Intent intent, int code) {
        send(intent, code);
    }

}
