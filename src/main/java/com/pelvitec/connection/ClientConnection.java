/*
 * Wraps one SocketConnection to the relay described by a ServerConfig. open reuses the socket
 * while it is usable. Otherwise it points the socket at the config's current relay endpoint and
 * connects, disconnecting it again on failure before returning false. The streams come straight
 * from the socket.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.service.net.SocketConnection;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClientConnection {
    private final SocketConnection socket;
    private final ServerConfig relayConfig;

    /**
     * The version is read once; address and port are read again at each open, so a changed relay
     * setting reaches the next connection.
     */
    public ClientConnection(ServerConfig relayConfig) {
        this.relayConfig = relayConfig;
        String address = relayConfig.getRelayAddress();
        int port = relayConfig.getRelayPort();
        this.socket = new SocketConnection(address, port, relayConfig.getVersion());
    }

    public boolean open() {
        // Readiness means the socket is not unusable, so an unusable socket is reconnected here
        // even if it is not closed.
        if (isReady()) {
            return true;
        }
        Z7Logger.fine("ClientConnection", "(re)opening socket");
        this.socket.setAddress(this.relayConfig.getRelayEndpoint());
        if (!this.socket.connect()) {
            Z7Logger.warning("ClientConnection", "connect - false (socket failed)");
            // Tears the failed attempt down so the next open starts from a disconnected socket.
            this.socket.disconnect();
            return false;
        }
        return true;
    }

    public void close() {
        this.socket.disconnect();
    }

    public void send(String data) {
        this.socket.setAddress(data);
    }

    /**
     * Tests isClosed, whereas isReady and open test isUnusable; the two answers can differ.
     */
    boolean isOpen() {
        return !this.socket.isClosed();
    }

    public boolean isReady() {
        return !this.socket.isUnusable();
    }

    /**
     * Each call asks the socket again; IOException from the socket is passed on.
     */
    DataInputStream getInputStream() throws IOException {
        return this.socket.getInput();
    }

    DataOutputStream getOutputStream() throws IOException {
        return this.socket.getOutput();
    }
}
