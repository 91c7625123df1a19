/*
 * Accepts an Android Message plus a boolean each implementation interprets.
 */
package com.pelvitec.connection;

import android.os.Message;

public interface MessageSink {
    void deliver(Message message, boolean whenOffline);
}
