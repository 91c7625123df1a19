package com.pelvitec.transport;

import com.pelvitec.provisioning.TransportAddress;

/**
 * Tells the multiplexer, when a peer asks for the pending status, whether a local instance has
 * data waiting for that peer and whether it is paused.
 */
public interface Z7TransportStatusProvider
{
	public boolean isDataAvailable(byte localInstanceId, TransportAddress endpointAddress);

	public boolean isPaused(byte localInstanceId, TransportAddress endpointAddress);
}
