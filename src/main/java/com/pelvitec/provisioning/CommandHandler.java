/*
 * Callbacks for a request: start and stop keyed by an int request id, and frames and frame
 * acknowledgements keyed by a short request id and sequence number.
 */
package com.pelvitec.provisioning;

public interface CommandHandler {

    void onStart(int requestId);
    
    void onFrame(PacketHeader header, short requestId, short sequence);
    
    void onFrameAck(PacketHeader header, short requestId, short sequence);

    void onStop(int requestId);
}
