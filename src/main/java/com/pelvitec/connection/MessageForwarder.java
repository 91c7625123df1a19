/*
 * MessageSink that sends each message at once: AlwaysConnectedState reports connected, so
 * queueMessage flushes immediately whatever whenOffline says.
 */
package com.pelvitec.connection;

import android.os.Message;

public class MessageForwarder implements MessageSink {
    private final AlwaysConnectedState buffer;

    public MessageForwarder() {
        this.buffer = new AlwaysConnectedState();
    }

    @Override
    public void deliver(Message message, boolean whenOffline) {
        this.buffer.queueMessage(message);
    }
}
