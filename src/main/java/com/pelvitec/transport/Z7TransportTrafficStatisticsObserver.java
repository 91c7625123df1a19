package com.pelvitec.transport;

import com.pelvitec.provisioning.PacketHeader;

/**
 * Counts the bytes of data and keepalive traffic the multiplexer sends and receives.
 */
public interface Z7TransportTrafficStatisticsObserver
{
	public void dataBytesIn(PacketHeader header, short contentId, short commandId);

	public void dataBytesOut(PacketHeader header, short contentId, short commandId);

	public void keepAliveBytesIn(int bytes);

	public void keepAliveBytesOut(int bytes);
}
