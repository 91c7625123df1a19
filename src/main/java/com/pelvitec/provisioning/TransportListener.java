package com.pelvitec.provisioning;

import java.io.DataInputStream;

/**
 * Events raised while reading a transport stream. onKeepaliveResponse and onMagicBytes carry no
 * data, so implementations can only note that they happened.
 */
public interface TransportListener
{
    /**
     * Called when a packet header has arrived on the stream.
     * @param header the received header.
     */
    void onHeader(PacketHeader header);
    
    /**
     * Called when a packet has arrived on the stream.
     * @param header the associated packet header
     * @param stream the input stream for the packet payload
     */
    void onPacket(PacketHeader header, DataInputStream stream);
    
    /**
     * Called when a keepalive response has arrived on the stream.
     */
    void onKeepaliveResponse();
    
    /**
     * Called when magic bytes have arrived on the stream.
     */
    void onMagicBytes();
}
