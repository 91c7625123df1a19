package com.pelvitec.transport;

import com.pelvitec.provisioning.TransportAddress;

/**
 * A received request, or data that asked for an ack, that is still waiting for its answer. The
 * multiplexer hands it to the content handler as the token to pass back to sendResponse or
 * acknowledge.
 */
public class Z7TransportPendingPacketInfo
{
	private final TransportAddress m_sourceAddress;
	private final short m_packetId;
	private final boolean m_isRequest;
	private final boolean m_ackRequested;
	private final byte m_localInstanceId;
	private final long m_receivedAt;
	private long m_lastPartialAck;

	public Z7TransportPendingPacketInfo(TransportAddress sourceAddress, short packetId,
			boolean isRequest, boolean ackRequested, byte localInstanceId)
	{
		m_sourceAddress = sourceAddress;
		m_packetId = packetId;
		m_isRequest = isRequest;
		m_ackRequested = ackRequested;
		m_localInstanceId = localInstanceId;
		m_receivedAt = System.currentTimeMillis();
		m_lastPartialAck = m_receivedAt;
	}

	public TransportAddress getSourceAddress()
	{
		return m_sourceAddress;
	}

	public short getPacketId()
	{
		return m_packetId;
	}

	public byte getLocalInstanceId()
	{
		return m_localInstanceId;
	}

	public boolean isRequest()
	{
		return m_isRequest;
	}

	public boolean ackRequested()
	{
		return m_ackRequested;
	}

	/** True once the packet has waited longer than maxProcessingTime ms (0 = never). */
	public boolean hasTimedOut(int maxProcessingTime)
	{
		return maxProcessingTime > 0 && System.currentTimeMillis() - m_receivedAt > maxProcessingTime;
	}

	/** True when an ack was asked for and interval ms (0 = never) passed since the last one. */
	public boolean shouldSendPartialAck(int interval)
	{
		return m_ackRequested && interval > 0 && System.currentTimeMillis() - m_lastPartialAck > interval;
	}

	public void partialAckSent()
	{
		m_lastPartialAck = System.currentTimeMillis();
	}
}
