package com.pelvitec.provisioning;

import com.pelvitec.token.Result;

import java.io.InputStream;

/**
 * Processes packet payloads handled by the transport.
 */
public interface StreamHandler
{
    /** Process a signal packet.
     * 
     * @param obj The user defined context for this request
     * @param packet The packet header for the message
     * @param contentType The content type metadata for this message
     * @param contentDescription The content description for this message
     * @param packetPayload The payload packet stream for further processing
     * 
     * @return The processing result
     */
    public Result processSignal(Object obj, PacketHeader packet, short contentType, short contentDescription, InputStream packetPayload);
    
    /** Process an input packet.
     * 
     * @param obj The user defined context for this request
     * @param packet The packet header for the message
     * @param contentType The content type metadata for this message
     * @param contentDescription The content description for this message
     * @param packetPayload The payload packet stream for further processing
     * 
     * @return The processing result
     */
    public Result processInput(Object obj, PacketHeader packet, short contentType, short contentDescription, InputStream packetPayload);
    
    /** Process an output packet.
     * 
     * @param obj The user defined context for this request
     * @param packet The packet header for the message
     * @param contentType The content type metadata for this message
     * @param contentDescription The content description for this message
     * @param packetPayload The payload packet stream for further processing
     * 
     * @return The processing result
     */
    public Result processOutput(Object obj, PacketHeader packet, short contentType, short contentDescription, InputStream packetPayload);
}
