/*
 * Outgoing side of a framed transport: sends data frames, acknowledgements and status replies tied
 * to a packet header, plus a flush call.
 */
package com.pelvitec.provisioning;

public interface FrameHandler {

    void sendFrame(PacketHeader header,
                   short streamId, byte b,
                   short offsetLo, short offsetHi, short sequenceNumber);

    void sendAck(PacketHeader header, short count, short sequenceNumber,
                        short base, short bitmapLength);

    void sendStatus(PacketHeader header, boolean success, boolean copyHeader);

    void flush();
}
