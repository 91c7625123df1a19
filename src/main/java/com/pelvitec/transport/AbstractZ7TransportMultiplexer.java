/*
 * Splits one framed byte stream among many local instances and content handlers. Outgoing data,
 * request, response, ping, status, ack and nack packets are built in memory and written under
 * m_sendMutex. Incoming bytes are parsed in processInput by the TransportParser, which calls
 * onHeader and onPacket here, and processPacket routes each packet by opcode. Packets that expect
 * an answer wait in m_pendingDeliveries under their packet id until an ack, nack, response, status
 * list, timeout or stream error settles them; received requests and ack-requesting data wait in
 * m_pendingReceivedPackets until acknowledge or sendResponse answers them. Payloads pass through
 * codec streams that a subclass creates in wrapInputStream and wrapOutputStream, using the
 * endpoint's TransportProfile from the PropertyStore, and processTimeouts does the time-based work
 * only when it is called.
 */
package com.pelvitec.transport;

import com.pelvitec.util.AccessibleByteArrayOutputStream;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Serializer;
import com.pelvitec.util.StringUtils;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Abstract base that implements both the sending side (PacketSender) and the parser callback side
 * (TransportListener), so one object owns both directions of a link. Shared state is guarded by
 * several separate monitors rather than one lock: m_sendMutex for the output stream, the maps
 * m_pendingDeliveries, m_pendingReceivedPackets, m_addressContentHandlers, m_contentHandlers and
 * m_allowedUnencryptedContents each by themselves, and m_globalAttributesMutex for the logical
 * timeout. Subclasses only have to supply the codec streams.
 */
public abstract class AbstractZ7TransportMultiplexer
	implements PacketSender, TransportListener
{
	// ------------------------------------------------------------------------
	// Integration classes
	
	public static interface DataWriter
	{
		/**
		 * doSend passes the data-side end of the encoding chain, so every byte written here goes
		 * through all codecs of the packet. After write returns, doSend flushes that stream and
		 * then calls perform on it if it is an IoTask, so the implementation only needs to write
		 * its bytes.
		 */
		public void write(OutputStream os) throws IOException;
	}
	
	/**
	 * State for applyLogicalTimeout: the timeout value that supplyOptionalHeaderAttributes
	 * attaches to outgoing headers, plus the set of packet ids sent while it was active that
	 * expect an answer. releasePendingLogicalTimeoutInfoIfAny drops the whole object once an
	 * answer to any of those ids arrives.
	 */
	private static class LogicalTimeoutInfo
	{
		/**
		 * Cap on recorded ids. addPendingPacketId clears the set when it already holds more than
		 * this many, so after 1001 ids have been stored the next add empties the map and leaves
		 * only the new id.
		 */
		private static final int MAX_PENDING_KEYS = 1000;
		
		private long timeout;
		/**
		 * Used as a set: only the keys matter, and every value is Boolean.TRUE.
		 */
		private IntArrayMap keys;
		
		public LogicalTimeoutInfo(long timeout)
		{
			keys = new IntArrayMap();
			this.timeout = timeout;
		}
		
		/**
		 * True once at least one answer-expecting packet has been sent with this timeout;
		 * isLogicalTimeoutInfoPendingForResponse relies on it.
		 */
		public boolean hasPendingPacketIds()
		{
			return !keys.isEmpty();
		}
		
		/**
		 * The short id is widened to an int key the same way in addPendingPacketId, so the two
		 * calls agree for negative ids as well.
		 */
		public boolean hasPendingPacket(short packetId)
		{
			return keys.containsKey(packetId);
		}
		
		public void addPendingPacketId(short packetId)
		{
			// Checked before the put, so the set can hold at most 1001 entries before it is
			// cleared.
			if (keys.size() > MAX_PENDING_KEYS)
				keys.clear();
			keys.put(packetId, Boolean.TRUE);
		}
	}
	
	// ------------------------------------------------------------------------
	// Private members
	
	private static final short DEFAULT_CONTENTHANDLER_ID = -1;
	
	/**
	 * One logger for all instances and subclasses; the many isDebugEnabled checks below avoid
	 * building large debug strings when debug output is off.
	 */
	protected static final Logger m_logger = Logger.getLogger("com.pelvitec.transport.AbstractZ7TransportMultiplexer");
	/**
	 * Static, so it counts failed data writes in doSend across all instances;
	 * getPackageDroppedCount and resetPackageDroppedCount read and clear it.
	 */
	private static long packageDroppedCount = 0;
	
	/**
	 * Source of the local root address (getRoot), new packet ids (getVersion), relay id hints
	 * (readByte/writeByte), endpoint TransportProfiles (readArray/readValue) and the send and
	 * receive sequence numbers (readShort/writeShort and readShortAlt/writeShortAlt).
	 */
	private PropertyStore m_settings;
	/**
	 * Held while a packet is written and flushed, so the header and body of one packet are not
	 * interleaved with bytes of another packet from a different thread; setDataStreams also swaps
	 * the streams under it.
	 */
	private Object m_sendMutex = new Object();
	
	/**
	 * Outgoing packets that wait for an answer, keyed by their short packet id; each value is a
	 * PendingMessage holding the observer, token and destination. Entries are added by sendPing,
	 * sendStatus and doSend and removed by ack, nack, response, status, timeout and abandon
	 * handling.
	 */
	private IntArrayMap m_pendingDeliveries = new IntArrayMap();
	/**
	 * Address-specific handlers: TransportAddress to an IntArrayMap whose int keys combine content
	 * id and local instance id as built in setContentHandler; processPayload searches these before
	 * m_contentHandlers.
	 */
	private ArrayMap m_addressContentHandlers = new ArrayMap();
	/**
	 * Address-independent handlers with the same int key layout, searched after the
	 * address-specific maps and before m_defaultContentHandler.
	 */
	private IntArrayMap m_contentHandlers = new IntArrayMap();
	/**
	 * Last fallback in processPayload when no keyed handler matches; null means such packets are
	 * nacked with reason 24 (when an ack or answer was asked for) and ignored.
	 */
	private StreamHandler m_defaultContentHandler;
	
	protected DataOutputStream m_outputStream;
	protected DataInputStream m_inputStream;
	
	/**
	 * Optional hook told about frames sent and received; every use checks for null first.
	 */
	private FrameHandler m_trafficObserver = null;
	private Z7TransportTrafficStatisticsObserver m_trafficStatisticsObserver = null;
	private Z7TransportStatusProvider m_statusProvider = null;
	/**
	 * Received requests and ack-requesting data packets that are not yet answered, each
	 * Z7TransportPendingPacketInfo mapped to itself. sendStatus lists their packet ids,
	 * processTimeouts sends partial acks for them or drops them, and acknowledge and sendResponse
	 * remove them.
	 */
	private ArrayMap m_pendingReceivedPackets = new ArrayMap();
	
	private int m_deliveryTimeout;			// 0 = infinity
	private int m_requestTimeout; 			// 0 = infinity
	private int m_keepaliveTimeout; 		// milliseconds (0 = no keepalive)
	private int	m_partialAckInterval; 		// 0 = no partial acks
	private int m_maxProcessingTime;		// 0 = infinity
	
	/**
	 * Maps a content id to a List of Integer command ids that may arrive unencrypted from an
	 * endpoint with which a key is shared; the value -1 in a list allows every command of that
	 * content id.
	 */
	private IntArrayMap m_allowedUnencryptedContents = new IntArrayMap();
	
	/**
	 * Volatile because sender threads, the parser callbacks on the receive thread and
	 * processTimeouts all read and write it without a common lock.
	 */
	protected volatile long m_keepaliveLastSent;		// 0 = keepalive counter halted
	
	private TransportParser m_transportParser;
	
	/**
	 * Guards m_pendingLogicalTimeoutInfo together with the double checks in
	 * supplyOptionalHeaderAttributes and releasePendingLogicalTimeoutInfoIfAny.
	 */
	private Object m_globalAttributesMutex = new Object();
	/**
	 * Null when no logical timeout is active; replaced as a whole by applyLogicalTimeout and
	 * cleared by releasePendingLogicalTimeoutInfoIfAny.
	 */
	private LogicalTimeoutInfo m_pendingLogicalTimeoutInfo;
	
	/**
	 * The parser given here receives this object as its listener, so while processInput parses,
	 * the header, packet, keepalive and magic byte callbacks land on the methods of this class.
	 */
	public AbstractZ7TransportMultiplexer(DataOutputStream outputStream,
				DataInputStream inputStream, PropertyStore settings,
				TransportParser transportParser)
	{
		m_outputStream = outputStream;
		m_inputStream = inputStream;
		m_settings = settings;
		// All timeouts start at 0, which processTimeouts treats as switched off, until the
		// matching setters are called.
		m_deliveryTimeout = 0;
		m_requestTimeout = 0;
		m_keepaliveTimeout = 0;
		m_partialAckInterval = 0;
		m_maxProcessingTime = 0;
		
		// 0 means that the keepalive counter is stopped
		m_keepaliveLastSent = 0;
		
		m_defaultContentHandler = null;
		
		m_transportParser = transportParser;
		// Must run after m_transportParser is assigned; a parser constructed elsewhere is taken
		// over, and its previous listener is replaced by this object.
		m_transportParser.setListener(this);
	}
	
	public AbstractZ7TransportMultiplexer(DataOutputStream outputStream,
			DataInputStream inputStream, PropertyStore settings)
	{
		// Same as the main constructor, but with a new parser of its own.
		this(outputStream, inputStream, settings, new TransportParser());
	}
	
	public PropertyStore getSettings()
	{
		return m_settings;
	}
	
	/**
	 * Returns the millisecond time at which the first unanswered keepalive went out, or 0 when no
	 * keepalive is waiting for an answer.
	 */
	public long getLastSentKeepaliveTick()
	{
		return m_keepaliveLastSent;
	}
	
	public void setInputMode(int nMode) {
		// Passed straight to the parser; the meaning of the mode value is up to TransportParser.
		m_transportParser.setInputMode(nMode);
	}
	
	/**
	 * Replaces both streams, for example after a reconnect. Taking m_sendMutex means a packet
	 * being written by another thread is finished on the old output stream before the swap, and
	 * later packets use the new one.
	 */
	public void setDataStreams(DataOutputStream outputStream, DataInputStream inputStream)
	{
		synchronized(m_sendMutex) {
			m_outputStream = outputStream;
			m_inputStream = inputStream;
		}
		// Only logs; the parser's buffered state is not reset here, resetInput does that.
		m_logger.debug("Input/Output streams have be reset");
	}
	
	/**
	 * Registers, replaces or (with a null handler) removes the handler for one content id and
	 * local instance, for packets from one source address only. The inner map for an address is
	 * created on first use. Returns the handler previously stored under that key, or null.
	 */
	public StreamHandler setContentHandler(byte localInstanceId,
            TransportAddress address, short contentId,
            StreamHandler contentHandler)
    {
        synchronized (m_addressContentHandlers) {
            
            IntArrayMap map = (IntArrayMap)m_addressContentHandlers.get(address);
            if (map == null) {
                map = new IntArrayMap();
                m_addressContentHandlers.put(address, map);
            }
            
            // Example: localInstanceId (byte) -2 becomes 254 here, not -2, so instance ids above
            // 127 still give a positive low half of the key.
            short sLocalInstanceId = (short) ((short)localInstanceId & 0xff); // local instance id is 8 bit without sign
            // Key layout: content id in the upper 16 bits, unsigned instance id in the lower 16.
            // Content id 0x0100 with instance 254 gives 0x010000FE. The short is sign-extended
            // first, so content id -1 gives 0xFFFF0000 | instance, which is the layout of the
            // default handler keys searched in processPayload.
            int contentInstanceId = contentId << 16 | sLocalInstanceId;
            StreamHandler oldContentHandler;
            if (contentHandler != null)
            {
                oldContentHandler = (StreamHandler)map.get(contentInstanceId);
                map.put(contentInstanceId, contentHandler);
            }
            else
                oldContentHandler = (StreamHandler)map.remove(contentInstanceId);
            
            return oldContentHandler;
        }
    }

    /**
     * Stores the handler under content id -1 for this address and instance. processPayload tries
     * such a key only after both content-specific keys (with the packet's instance and with
     * instance 0) have failed for that address.
     */
    public StreamHandler setDefaultContentHandler(
            byte localInstanceId, TransportAddress address,
            StreamHandler contentHandler)
    {
        return (setContentHandler(localInstanceId, address,
                DEFAULT_CONTENTHANDLER_ID, contentHandler));
    }
	
	/**
	 * One observer at a time: setting a new one returns and drops the previous, and null switches
	 * the notifications off because every call site checks for null.
	 */
	public FrameHandler setTrafficObserver(FrameHandler observer)
	{
		FrameHandler oldObserver = m_trafficObserver;
		m_trafficObserver = observer;
		return oldObserver;
	}
	
	/**
	 * Same replace-and-return pattern as setTrafficObserver; the statistics observer is told byte
	 * counts for keepalives and sent and received packets.
	 */
	public Z7TransportTrafficStatisticsObserver setTrafficStatisticsObserver(Z7TransportTrafficStatisticsObserver observer)
	{
		Z7TransportTrafficStatisticsObserver oldObserver = m_trafficStatisticsObserver;
		m_trafficStatisticsObserver = observer;
		return oldObserver;
	}
	
	/**
	 * Consulted only when a received status packet asks for a status response; without a provider
	 * the response reports no data available and not paused.
	 */
	public Z7TransportStatusProvider setStatusProvider(Z7TransportStatusProvider statusProvider)
	{
		Z7TransportStatusProvider oldStatusProvider = m_statusProvider;
		m_statusProvider = statusProvider;
		return oldStatusProvider;
	}
	
	/**
	 * Address-independent version of the method above, with the same key layout and the same
	 * null-removes rule, locked on m_contentHandlers instead.
	 */
	public StreamHandler setContentHandler(byte localInstanceId,
	                short contentId, StreamHandler contentHandler)
	{
	    synchronized (m_contentHandlers) { 
	        
            StreamHandler oldContentHandler;
            short sLocalInstanceId = (short) ((short)localInstanceId & 0xff); // local instance id is 8 bit without sign
            int contentInstanceId = contentId << 16 | sLocalInstanceId;
            if (contentHandler != null)
            {
                oldContentHandler = (StreamHandler) m_contentHandlers.get(contentInstanceId);
                m_contentHandlers.put(contentInstanceId, contentHandler);
            }
            else
                oldContentHandler = (StreamHandler) m_contentHandlers.remove(contentInstanceId);
            return oldContentHandler;
        }
    }
	
	/**
	 * Not keyed at all; processPayload falls back to it only after every keyed lookup failed.
	 */
	public StreamHandler setDefaultContentHandler(StreamHandler contentHandler)
	{
	    StreamHandler oldContentHandler = m_defaultContentHandler;
		m_defaultContentHandler = contentHandler;
		return oldContentHandler;
	}
	
	/**
	 * Records that a command of a content id may arrive unencrypted. Example for content 5: adding
	 * 3 then 4 gives [3, 4]; adding -1 clears the list to [-1]; adding 7 afterwards leaves [-1],
	 * since -1 already allows everything. Duplicates are not added twice.
	 */
	public void allowUnencryptedContent(short contentId, int commandId)
	{
		synchronized (m_allowedUnencryptedContents)
		{
			List allowedCommandIds = (List) m_allowedUnencryptedContents.get(contentId);
			if (allowedCommandIds == null)
			{
				allowedCommandIds = new ArrayList();
				m_allowedUnencryptedContents.put(contentId, allowedCommandIds);				
			}
			// Integer.equals compares the values, so new Integer objects match entries that were
			// stored earlier.
			if (!allowedCommandIds.contains(new Integer(commandId)) && !allowedCommandIds.contains(new Integer(-1)))
			{
				if (commandId == -1)
				{
					allowedCommandIds.clear();
				}
				allowedCommandIds.add(new Integer(commandId));
			}
		}
	}
	
	/**
	 * Sends the two-byte link marker outside any packet header and starts the keepalive clock. Any
	 * exception while writing, not only an IOException, is turned into Z7_E_SOCKET_SEND_FAILED;
	 * the clock stays started in that case.
	 */
	public Result sendLinkKeepalive()
	{
		synchronized(m_sendMutex)
		{
			try
			{
				// Only the first unanswered keepalive starts the clock; onKeepAlive or
				// onMagicBytes sets it back to 0. Repeated keepalives therefore do not push back
				// the timeout checked in processTimeouts. The clock starts before the marker goes
				// out, so an answer read at once on the receiver thread finds it started.
				if (m_keepaliveLastSent == 0)
				{
					m_keepaliveLastSent = System.currentTimeMillis();
				}
				// link keepalive marker
				m_outputStream.writeShort(-9510);
				// Flushing inside the lock pushes the marker out at once instead of leaving it
				// buffered behind later packets.
				m_outputStream.flush();
				// Two bytes: the short marker written just above.
				if (m_trafficStatisticsObserver != null)
					m_trafficStatisticsObserver.keepAliveBytesOut(2);
			}
			catch (IOException e)
			{
				return Result.Z7_E_SOCKET_SEND_FAILED;
			}
			catch (Exception e)
			{
				return Result.Z7_E_SOCKET_SEND_FAILED;
			}
		}
		
		return Result.Z7_OK;
	}
	
	/**
	 * Ping without urgent trigger and without reply by relay.
	 */
	public Result sendPing(byte localInstanceId, TransportAddress destination,
			ResponseListener deliveryObserver, Object token, boolean recordRoute,
			boolean enableTrigger)
	{
		return sendPing(localInstanceId, destination, deliveryObserver, token, recordRoute, enableTrigger,
                false, false);
	}
	
	/**
	 * Sends a ping (opcode 3) carrying packet id and flags. The peer's processPing echoes it with
	 * flag bit 1 set and, with flag 2, the recorded route; that echo settles the pending entry
	 * here. Flag bits: 2 record route, 4 trigger, 8 urgent trigger, 0x10 response by relay.
	 */
	public Result sendPing(byte localInstanceId, TransportAddress destination,
	        ResponseListener deliveryObserver, Object token, boolean recordRoute,
	        boolean enableTrigger, boolean enableUrgentTrigger, boolean responseByRelay)
	{
		// The local address is the settings root with the caller's instance id as its code.
		TransportAddress localAddress = new TransportAddress(m_settings.getRoot(), localInstanceId);
		short flags = 0;
		if (recordRoute)
			flags |= 2;
		if (enableTrigger)
			flags |= 4;
		if (enableUrgentTrigger)
			flags |= 8;
		
		if (responseByRelay)
		    flags |= 0x10;
		
		// Relay id hint last learned for the destination; onHeader stores the hints carried by
		// incoming packets.
		byte relayIdHint = m_settings.readByte(destination);
		// getVersion supplies the packet id, which is both the key in m_pendingDeliveries and the
		// id the echo must carry back.
		short packetId = m_settings.getVersion();
		PacketHeader header = new PacketHeader((byte) 1,
                        (byte) 3, 0,
                        localAddress, destination, relayIdHint);
		
		// Answer expected is passed as true even without an observer, so an active logical timeout
		// records this ping's id and a ping echo for it releases the timeout.
		supplyOptionalHeaderAttributes(packetId, header, null,  true);
		
		// packet id, flags
		header.setPacketSize(header.getHeaderSize() + 2 + 2);
		
		boolean debug = m_logger.isDebugEnabled(); 
		if (debug) m_logger.debug("sending ping packet id " + (0xffff&packetId));
		
		// Registered before the bytes are written, so an echo that the receive thread reads right
		// after the flush already finds the entry.
		if (deliveryObserver != null)
		{
			synchronized(m_pendingDeliveries)
			{
				m_pendingDeliveries.put(packetId, new PendingMessage(deliveryObserver,
						token, destination, (short) 0, false, localInstanceId, false));
			}
		}
		
		String msg = transportMessageToString(true, header, (short)0, (short)0, deliveryObserver, token, false, (byte) 1, (short) 0, packetId, (short)0);
		m_logger.info(msg);		
		
		try
		{
			synchronized(m_sendMutex)
			{
				if (debug) m_logger.debug("ping packet header " + header);
				header.write(m_outputStream);
				// add packet id and flags
				m_outputStream.writeShort(packetId);
				m_outputStream.writeShort(flags);
				
				m_outputStream.flush();
				if(m_trafficObserver!=null)
					m_trafficObserver.sendAck(header, packetId, flags, (short)0 /*contentId*/, (short)0 /*commandId*/);
			}
		}
		catch (IOException e)
		{
			// On a write failure the entry is removed again and the observer gets reason 19, which
			// nackReasonCodeToString names "No route to destination"; the local address, not the
			// destination, is passed to the callback.
			m_logger.warn("Failed to send ping");
			// remove delivery info
			synchronized(m_pendingDeliveries)
			{
				m_pendingDeliveries.remove(packetId);
			}
			if (deliveryObserver != null)
				deliveryObserver.onResponseWithCode(localAddress, token, (byte) 19);
			
			return Result.Z7_E_SOCKET_SEND_FAILED;
		}
		
		return Result.Z7_OK;
	}
	
	// ------------------------------------------------------------------------
	// Transport protocol callbacks
	
	/**
	 * callback called when a keepalive is received
	 */
	public void onKeepaliveResponse()
	{
		// Stops the keepalive clock, so processTimeouts no longer counts toward the keepalive
		// timeout until the next sendLinkKeepalive starts it again.
		m_keepaliveLastSent = 0;
		if (m_trafficStatisticsObserver != null)
			m_trafficStatisticsObserver.keepAliveBytesIn(2);
	}

	/**
	 * callback called when magic bytes are detected
	 */
	public void onMagicBytes()
	{
		// Incoming magic bytes count as proof that the link is alive, just like a keepalive
		// answer.
		m_keepaliveLastSent = 0;
	}
	
	/**
	 * callback called when transport header is parsed. Records the relay id hint
	 * of the packet's source.
	 * 
     * @param packetHeader the header parsed.         
	 */
	public void onHeader(PacketHeader packetHeader)
	{
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Received packet header: " + packetHeader);
		}
		// Stores the relay id hint of every sender as it arrives; all later packets to that
		// address read it back with m_settings.readByte.
		m_settings.writeByte(packetHeader.getSourceAddress(),
				packetHeader.getRelayIdHint());
	}
	
	/**
	 * callback called when a packet is parsed. 
	 * 
     * @param header the header of the packet being parsed.
     * @param is stream from which the packet contents can be read on.         
	 */	
	public void onPacket(PacketHeader header, DataInputStream is)
	{
		// default processing
		Result[] res = new Result[1];
		res[0] = Result.Z7_OK;
		try {
		    // Puts the source address on the log4j nested diagnostic context, so every log line
		    // written while the packet is processed names its sender. NDC.remove in the finally
		    // clears the whole context of this thread, not just the pushed entry.
		    NDC.push(header.getSourceAddress().toString());		    
		    processPacket(res, header, is);
		}
		finally
		{
		    NDC.remove();
		}
	}
	
	// ------------------------------------------------------------------------
	// Transport messages
	
	/**
     * Performs all pending processing. Normally this is done on a receive thread.
     * 
     * @return error that occurred during processing if processing failed.  
     */
	public Result processInput()
	{
		// The array is never changed in this method, so a normal return of parse yields Z7_OK.
		Result[] res = new Result[1];
		res[0] = Result.Z7_OK;

		try {
			// Reads from m_inputStream and calls back into onHeader, onPacket and the keepalive
			// callbacks for what it parses.
			m_transportParser.parse(m_inputStream);
		} catch (IOException e) {
			return processInputError(e);
		}
			
		return res[0];
	}
	
	/**
     * Performs I/O error processing. 
     * 
     * @param e error.
     * @return error that occurred during processing if processing failed.  
     */
	protected Result processInputError(IOException e) {
		// Only logged here; the interrupt status of the thread is already set and is left as it
		// is.
		if (Thread.currentThread().isInterrupted())
		{
			m_logger.error("Thread " + Thread.currentThread() + " has been interrupted");
		}
		else if (e instanceof InterruptedIOException) { 
			// An InterruptedIOException does not necessarily leave the thread's interrupt status
			// set, so it is set again here and the caller's loop can see the interruption.
			Thread.currentThread().interrupt();
			m_logger.error("Thread " + Thread.currentThread() + " has been interrupted via InterruptedIOException");
		}
		m_logger.warn("Multiplex processing exception: " + e);
		// Drops any partially parsed packet, so parsing of a new stream starts at a packet
		// boundary.
		resetInput();
		// Each observer gets reason 19, "No route to destination" in the reason table.
		abandonDeliveries((byte) 19);
		return Result.Z7_E_SOCKET_RECEIVE_FAILED;
	}
	
	/**
     * Packet processing. 
     * 
     * @param res array 1 element deep to hold return value. will contain an error value in Z7_FAILURE case. 
     * @param packetHeader header with packet information.
     * @param inputStream with packet contents.    
     * @return error that occurred during processing if processing failed.  
     */
	public Result processPacket(Result[] res, PacketHeader packetHeader,
			DataInputStream inputStream)
	{
		boolean abort = false;
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Received all packet data, now processing");		
		}
		
		// Make sure that the packet header is valid
		if (!packetHeader.validate())
		{
			m_logger.warn("invalid packet header " + packetHeader.getErrorCode());
			// The nack goes back to the sender with packet id 0 and the header's own error code as
			// reason, since nothing of the payload has been read yet.
			sendNack(packetHeader.getDestinationAddress().getCode(),
					packetHeader.getSourceAddress(), (short) 0, packetHeader
							.getErrorCode());
		}
		// For data packets with a pending key change, the input is marked so that it
		// can be processed again with the other key if decoding fails.
		else
		{
			switch (packetHeader.getOpcode())
			{
			case 0: // data
			{
				// Set only when the stream was marked, and it then refers to the same stream
				// object; a null value below means no second pass is possible.
				InputStream lastPersistedKeyInputStream = null;
				Result[] endpointInfoResult = new Result[1];
				TransportProfile endpointInfo = m_settings.readArray(
						packetHeader.getDestinationAddress().getCode(), packetHeader
								.getSourceAddress(), endpointInfoResult);
				// The mark is only set when the endpoint has a second key and the stream supports
				// mark, since only then can a retry follow.
				if (endpointInfo != null && endpointInfo.getExtra() != null
						&& inputStream.markSupported())
				{
					// Marked before processData reads the packet id and flags, so reset takes the
					// second pass back to the very first payload byte; the limit of one payload
					// size covers everything the first pass can read.
					inputStream.mark(packetHeader.getPayloadSize());
					lastPersistedKeyInputStream = inputStream;
				}
				// The result of this first pass is what the key checks below look at.
				abort = !processData(res, packetHeader, inputStream);
				if (endpointInfo != null)
				{
					// Only these two failures lead to a retry; all other failures are returned as
					// they are.
					if (res[0].equals(Result.Z7_E_ENCRYPTION_FAILED)
							|| res[0].equals(Result.Z7_E_COMPRESSION_FAILED))
					{
						// Processing data with the currently active key was not successful. If there is
						// an old, pending key, we try if that will work.
						if (lastPersistedKeyInputStream != null && endpointInfo.getExtra() != null) 
						{
							try
							{
								lastPersistedKeyInputStream.reset();
							}
							catch (IOException e)
							{
								m_logger
										.warn("Failed to reset input stream to process data again with different key: "
												+ e);
							}
							// Swap the active and pending keys and process the data again.
							byte[] activeKey = endpointInfo.getKeyData();
							// The extra field holds the other key; after the swap it holds the key
							// that was active before.
							byte[] pendingKey = endpointInfo.getExtra();
							endpointInfo.setKeyData(pendingKey);
							endpointInfo.setExtra(activeKey);
							m_logger
									.info("Processing packet failed with decryption failed error code and we have pending encryption key. Retrying with old encryption key");
							// The swapped profile is handed back to the settings with readValue,
							// so the second decoding pass, which looks the profile up again, sees
							// the swapped keys.
							m_settings.readValue(packetHeader
									.getDestinationAddress().getCode(), packetHeader
									.getSourceAddress(), false, endpointInfo);
							// Decodes the whole packet again from the reset stream, including
							// packet id and flags, and overwrites res[0].
							processData(res, packetHeader, inputStream);
							if (Result.Z7_SUCCEEDED(res[0])) 
							{
								m_logger
										.info("Processing data with old encryption key succeeded. Swapped keys but not persisting yet");
							}
							else
							{
								// Processing data with the pending key was also not successful, so we now need to
								// swap the keys back in memory to their initial state.
								endpointInfo.setKeyData(activeKey);
								endpointInfo.setExtra(pendingKey);
								m_settings.readValue(packetHeader
										.getDestinationAddress().getCode(), packetHeader
										.getSourceAddress(), false, endpointInfo);
							}
						}
					}
					// We successfully processed the data. Unless the stored endpoint info has the
					// current key as its previous key, the other key is dropped.
					else if (Result.Z7_SUCCEEDED(res[0]) && endpointInfo.getExtra() != null)
					{
						// The stored profile is read again, because a handler may have changed the
						// keys while the packet was processed.
						TransportProfile newEndpointInfo = m_settings.readArray(packetHeader
								.getDestinationAddress().getCode(), packetHeader
								.getSourceAddress(), endpointInfoResult);
						// The other key is kept only when the stored profile's extra equals the
						// key that just worked; in every other case, including a missing profile
						// or extra, it is dropped.
						if (newEndpointInfo == null || newEndpointInfo.getExtra() == null
								|| !StringUtils.compareByteArrays(newEndpointInfo.getExtra(),
										endpointInfo.getKeyData()))
						{
							m_logger
									.info("Got data with currently active encryption key. Invalidating other encryption key");
							// Clearing extra means later packets get no second pass with the old
							// key.
							endpointInfo.setExtra(null);
							m_settings.readValue(packetHeader
									.getDestinationAddress().getCode(), packetHeader
									.getSourceAddress(), false, endpointInfo);
						}
					}
				}
				break;
			}
			case 3: // ping
				abort = !processPing(res, packetHeader, inputStream);
				break;
			case 1: // ack
				abort = !processAck(res, packetHeader, inputStream);
				break;
			case 4: // partial ack
				abort = !processPartialAck(res, packetHeader, inputStream);
				break;
			case 2: // nack
				abort = !processNack(res, packetHeader, inputStream);
				break;
			case 5: // status
				abort = !processStatus(res, packetHeader, inputStream);
				break;
			default:
				// Reason 1 is "Invalid operation type code" in the reason table; the packet id is
				// sent as 0 because the packet was not parsed.
				sendNack(packetHeader.getDestinationAddress().getCode(),
						packetHeader.getSourceAddress(), (short) 0, (byte) 1);
				break;
			}
		}

		if (abort)
		{
			return res[0];
		}
		
		return res[0];
	}
	
	/**
	 * Time-based housekeeping in three independent steps: expire pending deliveries, drop or
	 * partially acknowledge received packets, and check the keepalive. It does nothing unless
	 * called, and each step is skipped while its settings are 0.
	 */
	public void processTimeouts()
	{
		// Check for timed out deliveries
		if ((m_deliveryTimeout > 0) || (m_requestTimeout > 0))
		{
			List timedOut = new ArrayList();
			synchronized(m_pendingDeliveries)
			{
				int numDeliveryInfo = m_pendingDeliveries.size();
				for (int i=0; i < numDeliveryInfo; ++i) {
					PendingMessage deliveryInfo = (PendingMessage) m_pendingDeliveries
							.getAt(i);
					// After removeAt(i) the next entry moves down to index i, so i and the count
					// are both decreased and the loop looks at the same index again. Example:
					// entries A, B, C with A expired; A is removed, B moves to index 0 and is
					// checked next.
					if (deliveryInfo.isExpired(m_deliveryTimeout,m_requestTimeout)) {
						timedOut.add(deliveryInfo);
						m_pendingDeliveries.removeAt(i);
						--i;
						--numDeliveryInfo;
					}
				}
			}
			// Time out all expired deliveries while already unlocked
			Iterator iter = timedOut.iterator();
			while (iter.hasNext())
			{
				PendingMessage deliveryInfo = (PendingMessage) iter.next();
				// Entries whose callback was cleared (as processAck does for reliable deliveries)
				// are removed without a notification.
				if (deliveryInfo.getCallback() != null)
					deliveryInfo.getCallback().onFailure(deliveryInfo.getAddress(),
						deliveryInfo.getToken());	
			}
		}
		// Drop received packets that took too long to process and send partial acks if required
		if (!m_pendingReceivedPackets.isEmpty()
		        && ((m_partialAckInterval > 0) || (m_maxProcessingTime > 0)))
		{
			synchronized(m_pendingReceivedPackets)
			{
				for (int i=0; i < m_pendingReceivedPackets.size(); ++i) 
                {
					Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo)
							(m_pendingReceivedPackets.getAt(i));
					// Packets that took longer than m_maxProcessingTime are dropped silently: no
					// nack goes out and later acknowledge or sendResponse calls for their tokens
					// find nothing.
					if (packetInfo.hasTimedOut(m_maxProcessingTime))
					{
						m_pendingReceivedPackets.removeAt(i);
						--i;
					}
					else if (packetInfo.shouldSendPartialAck(m_partialAckInterval))
					{
						byte relayIdHint = m_settings.readByte(packetInfo.getSourceAddress());						
						TransportAddress localAddress = new TransportAddress(
								m_settings.getRoot(), packetInfo.getLocalInstanceId());
						PacketHeader header = 
								new PacketHeader((byte) 1,
														 (byte) 4, 0,
														 localAddress, packetInfo.getSourceAddress(), relayIdHint);
						// packet header + packet id
						header.setPacketSize(header.getHeaderSize() + 2);
						
						synchronized(m_sendMutex)
						{
							try
							{
								header.write(m_outputStream);
								m_outputStream.writeShort(packetInfo.getPacketId());
								m_outputStream.flush();
								// Called only after the flush succeeded, so a failed send does not
								// count as sent.
								packetInfo.partialAckSent();
							}
							catch (IOException e)
							{
								m_logger.warn("failed to send partial ack");
								// Returns from processTimeouts entirely, so the remaining received
								// packets and the keepalive check wait for the next call.
								return;
							}
						}
						
						if (m_trafficObserver != null)
							m_trafficObserver.sendAck(header, packetInfo.getPacketId(), (short) 0, (short) 0, (short) 0);
					}
				}
			}
		}
		// Check keepalive status
		if ((m_keepaliveLastSent != 0) && (m_keepaliveTimeout != 0) &&
				((System.currentTimeMillis() - m_keepaliveLastSent) > m_keepaliveTimeout))
		{
			m_logger.warn("Keepalive timed out");
			// Set back to 0 so the timeout is reported once; the next sendLinkKeepalive starts a
			// new clock. The traffic observer is then told to flush.
			m_keepaliveLastSent = 0;
			if (m_trafficObserver != null)
				m_trafficObserver.flush();
		}
	}
	
	/**
	 * True while any outgoing delivery waits for an answer or any received packet waits to be
	 * answered; each map is checked under its own lock, so the two checks are not one atomic
	 * snapshot.
	 */
	public boolean hasPendingData() {
		synchronized(m_pendingDeliveries) {
			if (!m_pendingDeliveries.isEmpty()){
				return true;
			}
		}
		synchronized(m_pendingReceivedPackets) {
			if (!m_pendingReceivedPackets.isEmpty()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Discards the parser's partial state; the streams themselves are left as they are.
	 */
	public void resetInput()
	{
		m_transportParser.reset();
	}
	
	// ------------------------------------------------------------------------
	// Configuration
	
	public void setDeliveryTimeout(int deliveryTimeout) 
	{
		m_deliveryTimeout = deliveryTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout) 
	{
		m_requestTimeout = requestTimeout;
	}
	
	public void setLinkKeepaliveTimeout(int keepaliveTimeout)
	{
		m_keepaliveTimeout = keepaliveTimeout;
	}
	
	public void setPartialAckInterval(int partialAckInterval)
	{
		m_partialAckInterval = partialAckInterval;
	}
	
	public void setMaxProcessingTime(int maxProcessingTime)
	{
		m_maxProcessingTime = maxProcessingTime;
	}
	
	
	// ------------------------------------------------------------------------
	// Sending
	
	public Result sendDataThroughAnyChannel(byte localInstanceId, TransportAddress toAddress, short contentId,
											  short commandId, Object data, ResponseListener deliveryObserver,
											  Object token)
	{
		short flags = 512;
		
		// Each send takes a fresh id from the settings; it is also the key under which doSend
		// registers the observer.
		short packetId = m_settings.getVersion();
		
		if (deliveryObserver != null)
			flags |= 1;

		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Dispatching data [contentId: " + (0xffff&contentId) + 
						   ", commandId: " + (0xffff&commandId) + "] to " + toAddress);
			m_logger.debug("  assigned packetId: " + (0xffff&packetId));
			if (deliveryObserver != null)
				m_logger.debug("  delivery observer on token: " + token);
		}
		
		// Passing an empty list rather than null keeps doSend from using the endpoint's codec
		// chain; only codec 32 can still be added there, when both addresses have device id 4.
		return doSend(localInstanceId, toAddress, contentId, commandId, packetId, data, deliveryObserver,
					  token, true, (byte) 1, flags, null,
					  60,
					  new ArrayList(), null);
	}
	
	/**
	 * Without observer and token, so no ack is requested and nothing is tracked.
	 */
	public Result sendDataThroughAnyChannel(byte localInstanceId, TransportAddress toAddress, short contentId,
											  short commandId, Object data)
	{
		return(sendDataThroughAnyChannel(localInstanceId, toAddress, contentId, commandId, data, null, null));
	}
	
	/**
	 * Main data send. Flag bits: 8 ordered delivery with a sequence number, 0x40 trigger, 0x100
	 * urgent trigger, 1 ack requested when there is an observer. A null endpointInfo makes doSend
	 * read the profile itself; the payload size limit 0 means no limit.
	 */
	public Result sendData(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption, byte priority, boolean enableTrigger,
			boolean enableUrgentTrigger, TransportProfile endpointInfo)
	{
		short flags = 0;
		if (deliverInOrder)
			flags |= 8;
		if (enableTrigger)
			flags |= 0x40;
		if (enableUrgentTrigger)
			flags |= 0x100;
		
		if (deliveryObserver != null)
			flags |= 1;
		
		// Taken before logging so the debug lines show the id the packet will carry.
		short packetId = m_settings.getVersion();
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Sending data [contentId: " + (0xffff&contentId) + 
					   ", commandId: " + (0xffff&commandId) + "] to " + toAddress);
		
			m_logger.debug("  assigned packetId " + (0xffff&packetId));
			
			if (deliveryObserver != null)
				m_logger.debug("  delivery observer on token: " + token);
		}
		
		return doSend(localInstanceId, toAddress, contentId, commandId, packetId, data, deliveryObserver,
					  token, disableEncryption, priority, flags, endpointInfo, 0, null);
	}
	/**
     * Send data to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param deliverInOrder deliver message in-order
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
     * @param enableTrigger enable trigger mechanism (send trigger if no reply is received).
     * @param enableUrgentTrigger enable urgent trigger mechanism.
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendData(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption, byte priority, boolean enableTrigger, boolean enableUrgentTrigger)
	{
		// Shorter overloads fill in defaults step by step: no urgent trigger, then no trigger,
		// then priority 1 (normal), then unordered with encryption.
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
                token, deliverInOrder, disableEncryption, priority, enableTrigger, enableUrgentTrigger, null);
	}	
	/**
     * Send data to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param deliverInOrder deliver message in-order
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
     * @param enableTrigger enable trigger mechanism (send trigger if no reply is received)              
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendData(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption, byte priority, boolean enableTrigger)
	{
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
					    token, deliverInOrder, disableEncryption, priority, enableTrigger, false);
	}
	/**
	 * Send data to another endpoint. 
	 * 
	 * @param toAddress destination
	 * @param contentId content identifier of message being sent.
	 * @param commandId command identifier of message being sent.
	 * @param data data being sent.   
	 * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param deliverInOrder deliver message in-order
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
	 * @return Z7Result error code or Z7_OK    
	 */
	public Result sendData(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption, byte priority)
	{
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
				        token, deliverInOrder, disableEncryption, priority, false);
	}
	/**
	 * Send data to another endpoint. 
	 * 
	 * @param toAddress destination
	 * @param contentId content identifier of message being sent.
	 * @param commandId command identifier of message being sent.
	 * @param data data being sent.   
	 * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param deliverInOrder deliver message in-order
     * @param disableEncryption if true send unencrypted message
	 * @return Z7Result error code or Z7_OK    
	 */
	public Result sendData(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption)
	{
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
					    token, deliverInOrder, disableEncryption, (byte) 1);
	}
	/**
	 * Send data to another endpoint. 
	 * 
	 * @param toAddress destination
	 * @param contentId content identifier of message being sent.
	 * @param commandId command identifier of message being sent.
	 * @param data data being sent.   
	 * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
	 * @return Z7Result error code or Z7_OK    
	 */
	public Result sendData(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{
		// Unordered, encrypted, normal priority; the observer still makes this an ack-requesting
		// packet.
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token, false, false);
	}
	
	/**
	 * Sends a request (flag 0x10). The peer's processPayload registers it as pending and hands it
	 * to processOutput; its sendResponse answers with the same packet id and flag 0x20, which
	 * settles the entry registered here. Observer and token are both required because the response
	 * is matched back to them.
	 */
	public Result sendRequest(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority, boolean enableTrigger, TransportProfile endpointInfo)
	{
		short flags = 0;
		// No ack flag is set, yet doSend still counts the packet as expecting an answer because of
		// 0x10, and the PendingMessage is marked as a request.
		flags |= 0x10;
		if (enableTrigger)
			flags |= 0x40;
		
		// Checked before a packet id is taken, so a rejected call uses no id.
		if (deliveryObserver == null)
		{
			m_logger.error("must pass delivery observer to sendRequest()");
			return Result.Z7_E_INVALID_PARAMETER;
		}
		
		if (token == null)
		{
			m_logger.error("must pass token to sendRequest()");
			return Result.Z7_E_INVALID_PARAMETER;
		}
		
		short packetId = m_settings.getVersion();
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Sending request [contentId: " + (0xffff&contentId) + 
					   ", commandId: " + (0xffff&commandId) + "] to " + toAddress);
			m_logger.debug("  assigned packetId " + (0xffff&packetId));
			if (deliveryObserver != null)
				m_logger.debug("  delivery observer on token: " + token);
		}
		
		return doSend(localInstanceId, toAddress, contentId, commandId, packetId, data, deliveryObserver,
					  token, disableEncryption, priority, flags, endpointInfo, 0, null);
	}
	
	/**
     * Send request to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
     * @param enableTrigger enable trigger mechanism (send trigger if no response is received).
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendRequest(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority, boolean enableTrigger)
	{		
		// Overloads below default to no trigger, priority 1 and encryption on, each passing a null
		// profile so doSend reads it from the settings.
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
			token, disableEncryption, priority, enableTrigger, null);
	}
	
	/**
     * Send request to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendRequest(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority)
	{
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
				token, disableEncryption, priority, false);
	}
	/**
     * Send request to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @param disableEncryption if true send unencrypted message
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendRequest(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean disableEncryption)
	{		
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
				token, disableEncryption, (byte) 1);
	}
	/**
     * Send request to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param deliveryObserver delivery observer (for controlled delivery)
     * @param token client-provided token to associate with deliveryObserver.
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendRequest(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{		
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver,
				token, false, (byte) 1);
	}
	
	/**
	 * Answers a request received through processPayload. The token must be the
	 * Z7TransportPendingPacketInfo given to processOutput; it is removed from
	 * m_pendingReceivedPackets, and its packet id is reused with flag 0x20 so the requester can
	 * match the response. No observer is registered, so nothing waits for an answer to the
	 * response.
	 */
	public Result sendResponse(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption, byte priority,
	        boolean enableTrigger, TransportProfile endpointInfo)
	{
		short flags = 0;
		flags |= 0x20;
		if (enableTrigger)
			flags |= 0x40;
		
		if (token == null || !(token instanceof Z7TransportPendingPacketInfo))
		{
			m_logger.error("must pass token(" + token + ") from requestReceived() back to sendResponse()");
			return Result.Z7_E_INVALID_PARAMETER;
		}
		
		synchronized(m_pendingReceivedPackets)
		{
			// A token that is no longer pending (already answered, nacked, or dropped by
			// processTimeouts) is rejected, so each request gets at most one response through this
			// method.
			if (m_pendingReceivedPackets.remove(token) == null)
			{
				m_logger.warn("Unable to find pending received packet for token(" + token +
						") from requestReceived() back to sendResponse()");
				return Result.Z7_E_INVALID_PARAMETER;
			}
		}
		
		Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo) token; 			
		// The request's own id, not a new one from getVersion; the requester's processPayload
		// looks it up in m_pendingDeliveries.
		short packetId = packetInfo.getPacketId();

		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Sending response [contentId: " + (0xffff&contentId) + 
					   ", commandId: " + (0xffff&commandId) + "] to " + toAddress);
			m_logger.debug("  response to packetId " + (0xffff&packetId));
		}
		
		return doSend(localInstanceId, toAddress, contentId, commandId, packetId, data, null,
					  null, disableEncryption, priority, flags, endpointInfo, 0, null);
	}
	
	/**
     * Sending a response to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param token client-provided token that was delivered with a previous call to requestReceived().
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
     * @param enableTrigger enable trigger mechanism
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendResponse(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption, byte priority, boolean enableTrigger)
	{
		// Shorter overloads default to no trigger, priority 1 and encryption on.
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption, priority, enableTrigger, null);
	}
	
	/**
     * Sends a response to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param token client-provided token that was delivered with a previous call to requestReceived().
     * @param disableEncryption if true send unencrypted message
     * @param priority message priority (0 = low, 1 = normal, 2 = high).
     * @return Z7Result error code or Z7_OK    
     */
	public Result sendResponse(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption, byte priority)
	{
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption, priority, false);
	}
 
	/**
     * Sends a response to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param token client-provided token that was delivered with a previous call to requestReceived().
     * @param disableEncryption if true send unencrypted message
     * @return Z7Result error code or Z7_OK    
     */ 
	public Result sendResponse(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption)
	{
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption, (byte) 1);
	}
	/**
     * Sends a response to another endpoint. 
     * 
     * @param toAddress destination
     * @param contentId content identifier of message being sent.
     * @param commandId command identifier of message being sent.
     * @param data data being sent.   
     * @param token client-provided token that was delivered with a previous call to requestReceived().
     * @return Z7Result error code or Z7_OK    
     */ 
	public Result sendResponse(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token)
	{
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, false);
	}
	
	/**
	 * Answers a received packet with an ack (opcode 1) or, when positive is false, a nack carrying
	 * reasonCode. The address parameter is not used; the target is the packet's recorded source.
	 */
	public Result acknowledge(byte localInstanceId, TransportAddress address, Object token,
			boolean positive, byte reasonCode)
	{
		// Tokens not created by processPayload, including the null token that data without an ack
		// request gets, are accepted without sending anything.
		if (token == null || !(token instanceof Z7TransportPendingPacketInfo)) {
			return Result.Z7_OK;
		}

		Z7TransportPendingPacketInfo packetInfo = (Z7TransportPendingPacketInfo) token;
		synchronized(m_pendingReceivedPackets)
		{
			// if the packet is no longer pending it was already answered
			// or acknowledged
			if (!m_pendingReceivedPackets.containsKey(token))
			{
				return Result.Z7_OK;
			}
			
			// if ack is not requested we should not send the ack
			if (positive && !packetInfo.ackRequested())
			{
				return Result.Z7_OK;
			}
			// A positive ack to a request keeps the entry, so sendResponse can still find it and
			// its id keeps appearing in status packet lists; anything else ends the entry here.
			if (!packetInfo.isRequest() || !positive) {
				m_pendingReceivedPackets.remove(token);
			}
		}

		
		Result res;
		if (positive)
		{
			byte relayIdHint = m_settings.readByte(packetInfo.getSourceAddress());
			TransportAddress localAddress = new TransportAddress(m_settings.getRoot(),
					localInstanceId);
			PacketHeader header = new PacketHeader(
					(byte) 1,
					(byte) 1, 0, localAddress,
					packetInfo.getSourceAddress(), relayIdHint);
			// packet header + packet id
			header.setPacketSize(header.getHeaderSize() + 2);
			
			m_logger.info(transportMessageToString(true, header, (short)0, (short)0, null,
					null, false, (byte) 1, (short) 0, packetInfo.getPacketId(), (short)reasonCode));
			
			
			synchronized (m_sendMutex)
			{
				try
				{
					header.write(m_outputStream);
					m_outputStream.writeShort(packetInfo.getPacketId());
					m_outputStream.flush();
				} catch (IOException e)
				{
					m_logger.warn("failed to send ack");
					return Result.Z7_E_SOCKET_SEND_FAILED;
				}
			}

			if (m_trafficObserver != null)
				m_trafficObserver.sendAck(header, packetInfo.getPacketId(), (short) 0, (short) 0, (short) 0);
			if (m_trafficStatisticsObserver != null)
				m_trafficStatisticsObserver.dataBytesOut(header, (short)0, (short)0);
			res = Result.Z7_OK;
		}
		else
		{
			// The nack uses the received packet's id and the 11-byte layout of the private
			// sendNack.
			res = sendNack(localInstanceId, packetInfo.getSourceAddress(), packetInfo.getPacketId(), reasonCode);
		}
		
		return res;
	}
	
	public Result acknowledge(byte localInstanceId, TransportAddress address, Object token)
	{
		// Positive ack with reason 0.
		return acknowledge(localInstanceId, address, token, true, (byte) 0);
	}

	// ------------------------------------------------------------------------
	// The names the engine's handlers and connection call these sends and settings by

	public Result sendSimple(byte localInstanceId, TransportAddress address, Object token,
			boolean positive, byte reasonCode)
	{
		// Forwards all arguments unchanged, so positive false sends a nack.
		return acknowledge(localInstanceId, address, token, positive, reasonCode);
	}

	public Result sendAsync(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{
		// A request, so observer and token must both be non-null.
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token);
	}

	public Result sendWithCallback(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority, boolean enableTrigger)
	{
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
				disableEncryption, priority, enableTrigger);
	}

	public Result sendWithCallbackFlags(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption, byte priority, boolean enableTrigger)
	{
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
				deliverInOrder, disableEncryption, priority, enableTrigger);
	}

	/**
	 * Forwards to sendResponse: the token must be the pending packet info of a received request,
	 * and no new packet id is taken.
	 */
	public Result sendRequestWithFlags(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption, byte priority,
			boolean enableTrigger)
	{
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token,
				disableEncryption, priority, enableTrigger);
	}

	/**
	 * Forwards to sendResponse with trigger off.
	 */
	public Result sendRequestWithOptions(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption, byte priority)
	{
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token,
				disableEncryption, priority);
	}

	public Result sendRequest2(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token)
	{
		// Forwards to sendResponse with encryption on and priority 1, so the same token rules
		// apply.
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token);
	}

	public Result sendControlRequest(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token);
	}

	public Result sendRequestWithFlag(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token, boolean disableEncryption)
	{
		// Forwards to sendRequest, priority 1.
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
				disableEncryption);
	}

	public Result sendRequestWithFlag(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token, boolean disableEncryption)
	{
		// Without an observer parameter, this overload forwards to sendResponse.
		return sendResponse(localInstanceId, toAddress, contentId, commandId, data, token, disableEncryption);
	}

	public Result sendWithCallbackDefault(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{
		// Plain data send; a non-null observer makes it ack-requesting.
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token);
	}

	public Result sendRequestWithFlags(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token,
			boolean deliverInOrder, boolean disableEncryption)
	{
		// Forwards to sendData, so this sends data, not a request: flag 0x10 is not set and the
		// observer only waits for an ack.
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token,
				deliverInOrder, disableEncryption);
	}

	public Result send(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, Object token)
	{
		// Data without observer, so no ack is requested; the token is not tracked.
		return sendData(localInstanceId, toAddress, contentId, commandId, data, null, token);
	}

	public Result send(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{
		// With an observer, the same name sends a request instead.
		return sendRequest(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token);
	}

	public Result acknowledgeWithResult(byte localInstanceId, TransportAddress address, Object token,
			boolean positive, byte reasonCode)
	{
		return acknowledge(localInstanceId, address, token, positive, reasonCode);
	}

	public Result sendMessage(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, Object data, ResponseListener deliveryObserver, Object token)
	{
		return sendData(localInstanceId, toAddress, contentId, commandId, data, deliveryObserver, token);
	}

	public Result sendOnlineStatus(byte localInstanceId, TransportAddress toAddress,
			ResponseListener deliveryObserver, Object token,
			boolean sendPacketList, boolean dataAvailable, boolean pause)
	{
		// Public status send with the given pause flag; a new packet id comes from the settings.
		return sendStatus(localInstanceId, toAddress, deliveryObserver, token, sendPacketList, dataAvailable, pause);
	}

	public Result sendStatus(byte localInstanceId, TransportAddress toAddress,
			ResponseListener deliveryObserver, Object token, boolean sendPacketList, boolean dataAvailable)
	{
		// Same as above with pause off.
		return sendStatus(localInstanceId, toAddress, deliveryObserver, token, sendPacketList, dataAvailable, false);
	}

	public Result sendAck(byte localInstanceId, TransportAddress address, Object token)
	{
		return acknowledge(localInstanceId, address, token);
	}

	public Result sendNack(byte localInstanceId, TransportAddress address, Object token,
			boolean positive, byte reasonCode)
	{
		// Forwards every argument to acknowledge, so positive true sends an ack rather than a
		// nack; this public overload differs from the private sendNack by its Object token and
		// boolean.
		return acknowledge(localInstanceId, address, token, positive, reasonCode);
	}

	public Result sendPacket(byte localInstanceId, TransportAddress address, Object token)
	{
		// Sends a positive ack for a received packet, not a new packet.
		return acknowledge(localInstanceId, address, token);
	}

	public StreamHandler registerHandler(byte localInstanceId, short contentId, StreamHandler contentHandler)
	{
		return setContentHandler(localInstanceId, contentId, contentHandler);
	}

	public StreamHandler registerDefaultHandler(byte localInstanceId, short contentId, StreamHandler contentHandler)
	{
		// Forwards to the same address-independent setContentHandler as registerHandler, with the
		// given content id.
		return setContentHandler(localInstanceId, contentId, contentHandler);
	}

	public void registerCommand(short contentId, int commandId)
	{
		// See allowUnencryptedContent for the -1 wildcard.
		allowUnencryptedContent(contentId, commandId);
	}

	public FrameHandler addHandler(FrameHandler observer)
	{
		return setTrafficObserver(observer);
	}

	public void resetStreams(DataOutputStream outputStream, DataInputStream inputStream)
	{
		setDataStreams(outputStream, inputStream);
	}

	public void closeTransport()
	{
		// Only resets the parser; the streams stay open and pending deliveries stay pending.
		resetInput();
	}

	public long getKeepAliveTime()
	{
		// Returns the time stamp of the first unanswered keepalive, or 0, not a duration.
		return getLastSentKeepaliveTick();
	}

	public Result sendHeartbeat()
	{
		return sendLinkKeepalive();
	}

	public void checkTimeouts()
	{
		processTimeouts();
	}

	public boolean hasPendingWork()
	{
		return hasPendingData();
	}

	public static String getContentName(int contentId)
	{
		// The int argument selects the int overload of contentIdToString, whose table differs from
		// the short overload.
		return contentIdToString(contentId);
	}
	
	
	// ------------------------------------------------------------------------
	// Receiving
	
	public boolean processData(Result[] res, PacketHeader packetHeader, DataInputStream inputStream)
	{
		boolean       abort = false;
		boolean 	  debug = m_logger.isDebugEnabled();
		// packet identifier
		short packetId;
		// packet flags & priority
		short flags;

		try
		{
			packetId = inputStream.readShort();
			
			if (debug) m_logger.debug("Received packet id " + (0xffff&packetId));
			
			flags = inputStream.readShort();
			
			// Logged before the shift below, so this shows the flag bits and the two low priority
			// bits separately.
			if (debug) m_logger.debug("Received flags " + (flags >> 2) + " and priority " + (flags & 0x3));
		}
		catch (IOException e)
		{
			m_logger.warn("failed to read packet identifer or packet flags/priority");
			res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
			return false;
		}
		
		int bitsConsumed = 2;
		// The low two bits carry the priority and are shifted out. Example: a received 0x45
		// becomes flags 0x11 (request and ack requested); its priority 1 is not used further here.
		flags >>= bitsConsumed;
		// fragmented packets are not supported
		if ((flags & 2) != 0)
		{
			sendNack(packetHeader.getDestinationAddress().getCode(), 
					 packetHeader.getSourceAddress(), packetId, (byte) 32);
			
			res[0] = Result.Z7_E_TRANS_UNSUPPORTED_FEATURE;
			abort = true;
		}
		else
		{
			// A failed result from processPayload, such as Z7_E_COMPRESSION_FAILED, is passed on
			// through res[0].
			res[0] = processPayload(packetHeader, packetId, flags, inputStream);
			if (Result.Z7_FAILED(res[0]))
			{
				m_logger.warn("Failed to process payload: " + res[0]);
				abort = true;
			}
		}
		
		if (abort)
			return false;
		
		return true;
	}
	
	/**
	 * Handles an ack packet that may acknowledge several packet ids. Unknown ids and ids
	 * registered for a different device are skipped with a warning; the others notify their
	 * observer once.
	 */
	private boolean processAck(Result[] res, PacketHeader packetHeader,
			DataInputStream inputStream)
	{
		// two bytes for each acked packet
		int numberOfAcks = packetHeader.getPayloadSize() / 2;

		for (int i=0; i < numberOfAcks; ++i)
		{
			short packetId;
			try
			{
				packetId = inputStream.readShort();
			} catch (IOException e)
			{
				m_logger.warn("Failed to read packet id from ack packet");
				res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
				return false;
			}
			
			// Done before the lookup, so even an ack for an unknown id can end a pending logical
			// timeout.
			releasePendingLogicalTimeoutInfoIfAny(packetId);
			
			// The traffic observer hears of the ack packet once, with its first id; statistics are
			// counted for every id.
			if (m_trafficObserver != null && i == 0) {
				m_trafficObserver.sendFrame(packetHeader, packetId, (byte) 0, (short) 0,
						(short) 0, (short) 0);
			}
			
			if (m_trafficStatisticsObserver != null)
				m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short)0, (short)0);
			
			PendingMessage deliveryInfo;
			synchronized (m_pendingDeliveries)
			{
				deliveryInfo = (PendingMessage) m_pendingDeliveries
						.get(packetId);
				if (deliveryInfo == null)
				{
					m_logger.warn("Received ack for unknown packet id "
							+ (packetId&0xffff) + " from " + packetHeader.getSourceAddress());
					continue;
				}
				
				// Check that the acknowledged pending packet corresponds to the address from
				// which we received the acknowledgment.
				TransportAddress address = packetHeader.getSourceAddress();
				TransportAddress expectedAddress = deliveryInfo.getAddress(); 
				// Compared with sameDeviceAs, not equals, so the instance part of the address may
				// differ; either address being null skips the check.
				if ((address != null) && (expectedAddress != null) && !address.sameDeviceAs(expectedAddress))
				{
					m_logger.warn("Received ack with matching packet ("
							+ (packetId&0xffff) + "), but different transport address.");
					continue;
				}
			}
			// A reliable entry stays in the map after markSent; others are removed because the ack
			// settles them.
			if (deliveryInfo.isReliable()) {
				deliveryInfo.markSent();
			} else {
				synchronized (m_pendingDeliveries) {
					m_pendingDeliveries.remove(packetId);
				}
			}
			// notify corresponding observer about acknowledgement
			if (deliveryInfo.getCallback() != null) {
				deliveryInfo.getCallback().onResponse(
						packetHeader.getSourceAddress(),
						deliveryInfo.getToken());
				// Clearing the callback makes sure a later ack for the same id does not notify the
				// observer again.
				deliveryInfo.clearCallback();
			}
			if (m_logger.isDebugEnabled())
			{
				m_logger.debug("Processed ACK for packet id [" + (packetId&0xffff) + "], token ["
						+ deliveryInfo.getToken() + "]");
			}
		}
		
		return true;
	}
	
	/**
	 * Handles a nack packet that may reject several packet ids, each with a failure address and a
	 * reason code. Matching entries are removed, and their observers get the reason through
	 * onResponseWithCode.
	 */
	private boolean processNack(Result[] res, PacketHeader packetHeader,
			DataInputStream inputStream)
	{	
		// packet id, 8 address bytes and reason code for each nacked packet
		int numberOfAcks = packetHeader.getPayloadSize() / 11;
		
		for (int i=0; i < numberOfAcks; ++i)
		{			
			// the packet identifier of the nacked packet
			short packetId;
			try
			{
				packetId = inputStream.readShort();
			} catch (IOException e)
			{
				m_logger.warn("Failed to read packet id from nack packet");
				res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
				return false;
			}
			
			// address of the address that reported a failure routing the
			// given packet
			byte[] address = new byte[8];
			try
			{
				inputStream.readFully(address);
			} catch (IOException e)
			{
				m_logger.warn("Failed to read failure address from nack packet");
				res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
				return false;
			}
			
			// why could the packet not be routed
			byte reasonCode;
			try
			{
				reasonCode = inputStream.readByte();
			} catch (IOException e)
			{
				m_logger.warn("Failed to read reason code from nack packet");
				res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
				return false;
			}
			
			PendingMessage deliveryInfo;
			synchronized (m_pendingDeliveries)
			{
				deliveryInfo = (PendingMessage) m_pendingDeliveries
						.get(packetId);
				
				if (deliveryInfo == null)
				{
					m_logger.warn("Received nack for unknown packet id "
							+ (packetId&0xffff));
					continue;
				}
				
				// Check that the nacked pending packet corresponds to the address from which we received
				// that nack.
				TransportAddress sourceAddress = packetHeader.getSourceAddress();
				TransportAddress expectedAddress = deliveryInfo.getAddress();
				if ((sourceAddress != null) && (expectedAddress != null) && !sourceAddress.sameDeviceAs(expectedAddress))
				{
					m_logger.warn("Received nack with matching packet ("
							+ (packetId&0xffff) + "), but different transport address.");
					continue;
				}
				
				// Removed inside the lock, so an ack or timeout for the same id cannot notify the
				// observer again.
				m_pendingDeliveries.remove(packetId);
			}
			
			// On a "packet out of order" NACK, reset the send sequence number counter for the
			// content, offset by the current time.
			if (reasonCode == 64)
			{
				short sequenceNumber = m_settings.readShort(
				    packetHeader.getDestinationAddress().getCode(), packetHeader.getSourceAddress(),
                    deliveryInfo.getOpcode());
				// Example: a stored number 0x0010 and a time whose low 16 bits are 0x1234 give
				// 0x1244; the sum wraps around in 16 bits.
				sequenceNumber = (short)((short)(int) System.currentTimeMillis() + sequenceNumber);
				m_settings.writeShort(packetHeader.getDestinationAddress().getCode(),
						packetHeader.getSourceAddress(), deliveryInfo.getOpcode(), sequenceNumber);
			}
			
			if (m_trafficObserver != null)
				m_trafficObserver.sendFrame(packetHeader, packetId, reasonCode, (short) 0, (short) 0, (short) 0);
			if (m_trafficStatisticsObserver != null)
				m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short)0, (short)0);
			
			deliveryInfo.getCallback().onResponseWithCode(
					packetHeader.getSourceAddress(), deliveryInfo.getToken(),
					reasonCode);
			
			if (m_logger.isDebugEnabled())
			{
				m_logger.debug("Processes NACK for packet id [" + (packetId&0xffff) + "], token ["
						+ deliveryInfo.getToken() + "], reason " + (reasonCode&0xff));
			}
		}
		
		return true;
	}
	
	/**
	 * Handles a ping. With flag bit 1 it is the echo of a ping sent here and settles the pending
	 * entry; without it, a reply with the same id and flags plus bit 1 is written back, including
	 * any recorded route.
	 */
	public boolean processPing(Result[] res, PacketHeader packetHeader,
			DataInputStream inputStream)
	{
		short packetId;
		try
		{
			packetId = inputStream.readShort();
		}
		catch (IOException e)
		{
			m_logger.warn("Failed to read packet id from ping packet");
			res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
			return false;
		}
		
		// get packet flags		
		short flags;
		try
		{
			flags = inputStream.readShort();
		}
		catch (IOException e)
		{
			m_logger.warn("Failed to read flags from ping packet");
			res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
			return false;
		}

		boolean debug = m_logger.isDebugEnabled();
		if (debug) m_logger.debug("Received ping packet id " + (0xffff&packetId));
		
		if (m_trafficObserver != null)
			m_trafficObserver.sendFrame(packetHeader, packetId, (byte) 0, flags,
					(short) 0, (short) 0);
		
		if (m_trafficStatisticsObserver != null)
			m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short)0, (short)0);
		
		int numberOfLinks = 0;
		TransportAddress[] linkArray = null;
		
		// record packet route
		if ((flags & 2) != 0)
		{
			// the payload after packet id (2 bytes) and flags (2 bytes)
			// holds 8-byte link addresses
			numberOfLinks =
				(packetHeader.getPayloadSize() - 2 - 2) / 8;
			linkArray = new TransportAddress[numberOfLinks];
			
			byte[] address = new byte[8];
			
			for (int i=0; i < numberOfLinks; ++i)
			{
				try
				{
					inputStream.readFully(address, 0, 8);
				}
				catch (IOException e)
				{
					m_logger.warn("Failed to read ping link address");
					res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
					return false;
				}
				
				// A new TransportAddress per entry, because the byte buffer is reused for the next
				// address.
				linkArray[i] = new TransportAddress();
				linkArray[i].readFromBytes(address);
			}
		}
		
		// ping response
		if ((flags & 1) != 0)
		{
			PendingMessage deliveryInfo;
			synchronized (m_pendingDeliveries)
			{
				deliveryInfo = (PendingMessage) m_pendingDeliveries
						.remove(packetId);
			}
			
			if (deliveryInfo != null)
			{
				deliveryInfo.getCallback().onResponse(
						packetHeader.getSourceAddress(), deliveryInfo.getToken());
			}
			else
			{
				m_logger.warn("Received ping response for unknown packet id "
						+ (0xffff&packetId));
			}
			// Runs whether or not the entry was found, so an echo can end an active logical
			// timeout on its own.
			releasePendingLogicalTimeoutInfoIfAny(packetId);
		}
		else
		{
			byte relayIdHint = m_settings.readByte(packetHeader.getSourceAddress());
			
			// Source and destination are swapped, and the incoming packet's size is kept, since
			// the reply carries the same number of bytes (id, flags and the same route entries).
			PacketHeader header = new PacketHeader(
                    (byte) 1,
                    (byte) 3,
                    packetHeader.getPacketSize(), packetHeader.getDestinationAddress(),
                    packetHeader.getSourceAddress(), relayIdHint);
			
			if (debug) m_logger.debug("Sending ping reply to packet id " + (0xffff&packetId));
			
			// send reply
			flags |= 1;
			synchronized(m_sendMutex)
			{
				if (debug)
					m_logger.debug("ping header: " + header);
				
				try
				{
					header.write(m_outputStream);
					m_outputStream.writeShort(packetId);
					m_outputStream.writeShort(flags);
					
					if ((flags & 2) != 0)
					{
						for (int i=0; i < numberOfLinks; ++i)
							linkArray[i].write(m_outputStream);
					}
					
					m_outputStream.flush();
				}
				catch (IOException e)
				{
					m_logger.warn("Failed to send ping reply");
					res[0] = Result.Z7_E_SOCKET_SEND_FAILED;
					return false;
				}
			}
			
			if (m_trafficObserver != null)
				m_trafficObserver.sendAck(header, packetId, flags, (short) 0, (short) 0);
			
			if (m_trafficStatisticsObserver != null)
				m_trafficStatisticsObserver.dataBytesOut(header, (short)0, (short)0);
		}
		
		return true;
	}
	
	/**
	 * Handles a partial ack: the peer still works on the listed packets. Each known entry from the
	 * same device gets refreshTimestamp and stays in m_pendingDeliveries; nothing is removed and
	 * no observer is called.
	 */
	private boolean processPartialAck(Result[] res, PacketHeader packetHeader,
			DataInputStream inputStream)
	{
		// two bytes for each acked packet
		int numberOfAcks = packetHeader.getPayloadSize() / 2;

		for (int i=0; i < numberOfAcks; ++i)
		{
			short packetId;
			try
			{
				packetId = inputStream.readShort();
			} catch (IOException e)
			{
				m_logger.warn("Failed to read packet id from partial ack packet");
				res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
				return false;
			}	
			
			releasePendingLogicalTimeoutInfoIfAny(packetId);
			
			if (m_trafficObserver != null)
				m_trafficObserver.sendFrame(packetHeader, packetId, (byte) 0, (short) 0,
						(short) 0, (short) 0);
			
			if (m_trafficStatisticsObserver != null)
				m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short)0, (short)0);
			
			PendingMessage deliveryInfo;
			synchronized (m_pendingDeliveries)
			{
				deliveryInfo = (PendingMessage) m_pendingDeliveries
						.get(packetId);
				if (deliveryInfo == null)
				{
					m_logger.warn("Received pack for unknown packet id "
							+ (packetId&0xffff) + " from " + packetHeader.getSourceAddress());
					continue;
				}
				
				// Check that the acknowledged pending packet corresponds to the address from
				// which we received the acknowledgment.
				TransportAddress address = packetHeader.getSourceAddress();
				TransportAddress expectedAddress = deliveryInfo.getAddress(); 
				if ((address != null) && (expectedAddress != null) && !address.sameDeviceAs(expectedAddress))
				{
					m_logger.warn("Received pack with matching packet ("
					          + packetId + "), but different transport address.");
					continue;
				}
			}
			deliveryInfo.refreshTimestamp();
			if (m_logger.isDebugEnabled())
			{
				m_logger.debug("Processed PACK for packet id [" + (packetId&0xffff) + "], token ["
						+ deliveryInfo.getToken() + "]");
			}
		}
		
		return true;
	}
	
	/**
	 * Handles a status packet. Flag bits: 1 ack requested, 2 packet list present, 4 status
	 * response requested, 8 this is a status response, 0x10 data available, 0x20 paused. The
	 * packet list decides which pending deliveries to the sender are kept, given more time or
	 * timed out.
	 */
	private boolean processStatus(Result[] res, PacketHeader packetHeader,
			DataInputStream inputStream)
	{
		// packet identifier of all status packets
		short packetId;
		// packet flags
		short flags;
		try
		{
			packetId = inputStream.readShort();
			flags = inputStream.readShort();
		}
		catch (IOException ex)
		{
			m_logger.error( "Failed to read packet id and flags from 'status' packet", ex );
			res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
			return false;
		}
		if (m_trafficObserver != null)
			m_trafficObserver.sendFrame(packetHeader, packetId, (byte) 0, flags, (short) 0, (short) 0);
		
		if (m_trafficStatisticsObserver != null)
			m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short)0, (short)0);
		
		// status response
		if ((flags & 8) != 0)
		{
			synchronized (m_pendingDeliveries)
			{
				// check if we are able to retrieve the delivery info belonging to this status
				// response. If not, we ignore this packet completely.
				if (!m_pendingDeliveries.containsKey(packetId))
				{
					m_logger.warn("Ignoring an unexpected status response with packet id "
							+ packetId);
					res[0] = Result.Z7_S_NOTHING_TO_DO;
					return true;
				}
			}
			
			// A status response releases the pending logical timeout for its packet id.
			releasePendingLogicalTimeoutInfoIfAny(packetId);
		}

		// See if the packet list for the status packet needs to be processed. We
		// will collect all packet ids listed in the status packet and hash them into
		// a map. Pending packets to the same endpoint that are missing from the list
		// are timed out.
		if ((flags & 2) != 0)
		{
			IntArrayMap packetIds = new IntArrayMap();
			
			// Calculate the number of packet ids to read
			int numberOfAcks = (packetHeader.getPayloadSize() - 2 - 1) / 2;

			for (int i = 0; i < numberOfAcks; ++i)
			{
				short packetIdFromStream;
				try
				{
					packetIdFromStream = inputStream.readShort();
				}
				catch (IOException e)
				{
					m_logger.warn("Failed to read packet id from status packet");
					res[0] = Result.Z7_E_SOCKET_RECEIVE_FAILED;
					return false;
				}
				// Only the keys matter; the map is used as a set of listed ids.
				packetIds.put(packetIdFromStream, this);
			}
			
			// If the status packet is answered, too, we have to add its packet id so that
			// this packet is not timed out during the following processing, either.
			if ((flags & 8) != 0)
			{
				// Without this, the status request that this response answers would be missing
				// from the list and be timed out below before the response settles it.
				packetIds.put(packetId, this);
			}
			
			// Check every open delivery to the same endpoint: listed packets count as
			// partially acked, recently sent ones are left alone, pending status packets
			// time out sooner and all others time out immediately.
			List timedOut = new ArrayList();
			synchronized (m_pendingDeliveries)
			{
				int numDeliveryInfo = m_pendingDeliveries.size();
				for (int i=0; i < numDeliveryInfo; ++i)
				{
					PendingMessage deliveryInfo = (PendingMessage)m_pendingDeliveries.getAt(i);
					// Only entries sent to the status packet's source and whose getPriority value
					// equals the local code of the destination address are checked.
					if ((deliveryInfo.getAddress().equals(packetHeader.getSourceAddress())) &&
						(deliveryInfo.getPriority() == packetHeader.getDestinationAddress().getCode()))
					{
						short packetIdFromStream = (short)m_pendingDeliveries.getKeyAt(i);
						// A listed id means the peer still holds the packet, so the entry gets
						// refreshTimestamp and stays.
						if (packetIds.containsKey(packetIdFromStream))
						{
							deliveryInfo.refreshTimestamp();
							if (((packetId != packetIdFromStream) && m_logger.isDebugEnabled()))
								m_logger.debug("received partial ack for packet id " + (packetIdFromStream&0xffff) + ", token " + deliveryInfo.getToken() + " (via STATUS packet)");
						}
						else if (deliveryInfo.isFresh())
						{
							if (m_logger.isDebugEnabled())
								m_logger.debug("Packet " + (packetIdFromStream&0xffff) + " was not listed in received STATUS " +
										"packet but it was sent recently. Not resending it yet, token " +
										deliveryInfo.getToken());
						}
						else if (deliveryInfo.isBypass())
						{
							if (m_logger.isDebugEnabled())
								m_logger.debug("Timing out pending STATUS packet " + (packetIdFromStream&0xffff) +
									" sooner (not immediately) as its packet id is not in STATUS list, token " +
									deliveryInfo.getToken());
							deliveryInfo.extendTimeout(m_deliveryTimeout, m_requestTimeout);
						}
						else 
						{
							if (m_logger.isDebugEnabled())
								m_logger.debug("Time-out pending packet " + (packetIdFromStream&0xffff) + " immediately as its" +
									" packet id is not in STATUS list, token " + deliveryInfo.getToken());
							// Unlisted, not fresh, not bypass: removed now and failed below; the
							// same index is checked again as in processTimeouts.
							timedOut.add(deliveryInfo);
							m_pendingDeliveries.removeAt(i);
							--i;
							--numDeliveryInfo;
						}
					}
				}
			}
			// Time out all expired deliveries while already unlocked
			Iterator iter = timedOut.iterator();
			while (iter.hasNext())
			{
				PendingMessage deliveryInfo = (PendingMessage) iter.next();
				// onFailure is called after the lock is released; these entries are already out of
				// the map.
				deliveryInfo.getCallback().onFailure(deliveryInfo.getAddress(),
						deliveryInfo.getToken());	
			}
		}
		
		// The peer's data-available and paused bits are passed to the traffic observer for every
		// status packet that got this far.
		boolean bDataAvailable = (flags & 0x10) != 0;
		boolean bPaused = (flags & 0x20)!=0;
		if (m_trafficObserver!=null)
			m_trafficObserver.sendStatus(packetHeader, bDataAvailable, bPaused);
		if (m_trafficStatisticsObserver != null)
			m_trafficStatisticsObserver.dataBytesIn(packetHeader, (short)0, (short)0);
		// A status response settles the pending status request with onResponse.
		if ((flags & 8) != 0)
		{
			PendingMessage deliveryInfo;
			synchronized (m_pendingDeliveries)
			{
				deliveryInfo = (PendingMessage)
					m_pendingDeliveries.remove(packetId);
			}
			
			if (deliveryInfo != null)
			{
				deliveryInfo.getCallback().onResponse(
						packetHeader.getSourceAddress(), deliveryInfo.getToken());
			}
			else
			{
				m_logger.warn("Received status response for unknown packet id " + (0xffff&packetId));
			}

		}
		// status response requested
		else if ((flags & 4) != 0)
		{
			byte localInstanceId = packetHeader.getDestinationAddress().getCode();
			TransportAddress endpointAddress = packetHeader.getSourceAddress();
			
			boolean localDataAvailable = false;
			if (m_statusProvider != null) {
				localDataAvailable = m_statusProvider.isDataAvailable(localInstanceId, endpointAddress);
			}
			
			boolean localPaused = false;
			if (m_statusProvider != null) {
				localPaused = m_statusProvider.isPaused(localInstanceId, endpointAddress);
			}
			
			sendStatus(localInstanceId, endpointAddress, null, null,
					((flags & 2) != 0),
					localDataAvailable, (localPaused), true, packetId);
		}
		// ack requested
		else if ((flags & 1) != 0)
		{
			byte relayIdHint = m_settings.readByte(packetHeader.getSourceAddress());
			PacketHeader header = new PacketHeader(
					(byte) 1,
					(byte) 1, 0, packetHeader
							.getDestinationAddress(), packetHeader
							.getSourceAddress(), relayIdHint);
			// packet header + packet id
			header.setPacketSize(header.getHeaderSize() + 2);

			synchronized (m_sendMutex)
			{
				try
				{
					header.write(m_outputStream);
					m_outputStream.writeShort(packetId);
					m_outputStream.flush();
				} catch (IOException e)
				{
					m_logger.warn("failed to send ack");
					return false;
				}
			}
			if (m_trafficObserver != null)
				m_trafficObserver.sendAck(header, packetId, flags, (short) 0, (short) 0);
		}
		return true;
	}

	// ------------------------------------------------------------------------
	// Helpers

	public Result processPayload(PacketHeader header, short packetId, short flags, DataInputStream inputStream)
	{
		short sequenceNumber = 0;
		
		// Ordered delivery carries a sequence number
		if ((flags & 8) != 0)
		{
			try
			{
				sequenceNumber = inputStream.readShort();
			}
			catch (IOException e)
			{
				m_logger.warn("Failed to read packet sequence number");
				return Result.Z7_E_SOCKET_RECEIVE_FAILED;
			}
		}		
		// A response releases the pending logical timeout
		if (((flags & 0x20)!=0)) {
			releasePendingLogicalTimeoutInfoIfAny(packetId);
		}
		// Read the length of the codec chain descriptor
		byte codecChainLength;
		try
		{
			// The length counts descriptor bytes, not codecs: a two-byte codec id uses two of
			// them.
			codecChainLength = inputStream.readByte();
		}
		catch (IOException e)
		{
			m_logger.warn("Failed to read codec chain length");
			return Result.Z7_E_SOCKET_RECEIVE_FAILED;
		}
		
		// Now we can read the codec chain descriptor
		List codecChain = new ArrayList();
		boolean codecChainOK = true;
		while (codecChainLength > 0 && codecChainOK)
		{
			byte eightBitCodecId;
			try
			{
				eightBitCodecId = inputStream.readByte();
			}
			catch (IOException e)
			{
				m_logger.warn("Failed to read codec chain descriptor");
				// We can't read the codec chain descriptor anymore, so we
				// can't decode the data either and send a NACK directly.
				if ((flags & 1) != 0 ||
					(flags & 0x10) != 0)
				{
					sendNack(header.getDestinationAddress().getCode(),
						header.getSourceAddress(), packetId,
						(byte) 50);
				}
				codecChainOK = false;
				break;
			}
			codecChainLength--;
			
			short codecId = eightBitCodecId;
			// ids with the top three bits set take a second descriptor byte
			if ((eightBitCodecId & 0xE0) == 0xE0)
			{
				// The length byte has been used up, but a second id byte would still be needed.
				if (codecChainLength == 0)
				{
					m_logger.warn("Codec chain descriptor ended unexpectedly");
					if ((flags & 1) != 0 ||
						(flags & 0x10) != 0)
					{
						sendNack(header.getDestinationAddress().getCode(),
							header.getSourceAddress(), packetId,
							(byte) 50);
					}
					codecChainOK = false;
					break;
				}
				byte eightBitCodecId1;
				try {
					eightBitCodecId1 = inputStream.readByte();
				} catch (IOException e) {
					m_logger.warn("Failed to read codec chain descriptor");
					if ((flags & 1) != 0 ||
						(flags & 0x10) != 0)
					{
						sendNack(header.getDestinationAddress().getCode(),
							header.getSourceAddress(), packetId,
							(byte) 50);
					}
					codecChainOK = false;
					break;
				}
				codecId = (short) (codecId << 8 | eightBitCodecId1);
			}
			
			codecChain.add(new Short(codecId));
		}
		
		boolean debug = m_logger.isDebugEnabled();
		
		// get the endpoint's info from settings for the decoding key
		Result[] endpointInfoResult = new Result[1];
		endpointInfoResult[0] = Result.Z7_OK;
		TransportProfile endpointInfo = m_settings.readArray(
				header.getDestinationAddress().getCode(), header.getSourceAddress(), endpointInfoResult);
		// A missing profile leaves the key null, which only fails once a codec that needs a key is
		// found.
		byte[] key = endpointInfo == null ? null : endpointInfo.getKeyData();
		InputStream lastStreamInChain = inputStream;
		
		// Initialize the decoding streams
		Iterator iter = codecChain.iterator();
		boolean isEncrypted = false;
		while (codecChainOK && iter.hasNext())
		{
			// Create unpacked codecId from Short object
			short codecId = ((Short) iter.next()).shortValue();
			
			boolean keyRequired = false; // Reset flag
			InputStream decoder = null; // Reset decoder
			switch (codecId)
			{
				// Codec 32 is wrapped without needing a key; it is the codec whose ZipException is
				// reported as Z7_E_COMPRESSION_FAILED below.
				case 32:
					decoder = wrapInputStream(codecId, key, lastStreamInChain);
					break;
				case 64:
					// Only codec 64 marks the packet as encrypted, and the mark is set before the
					// key check, so the header gets flagged even if decoding stops here.
					isEncrypted = true;
					keyRequired = true;
					if (key != null) {
						decoder = wrapInputStream(codecId, key, lastStreamInChain);
					}
					break;
				case 96:
				case 97:
					keyRequired = true;
					if (key != null)
					{
						decoder = wrapInputStream(codecId, key, lastStreamInChain);						
					}
					break;
				default:
					m_logger.warn("Unknown codec id " + (0xffff&codecId));
					if ((flags & 1) != 0 ||
						(flags & 0x10) != 0)
					{
						sendNack(header.getDestinationAddress().getCode(),
							header.getSourceAddress(), packetId,
							(byte) 48);
					}
					codecChainOK = false;
					break;
			}
			
			if (!codecChainOK)
				break;
			
			// We need the decoding key but don't have it
			if (keyRequired && key == null)
			{
				m_logger.warn("received message from unknown endpoint " + header.getSourceAddress());
				// Reason 49 is "Codec processing error"; when the settings report the endpoint as
				// not found, reason 26 "Unknown endpoint" is used instead.
				byte nackCode = 49;
				if ((endpointInfoResult[0]).equals(Result.Z7_E_NOT_FOUND))
					nackCode = 26;
				if ((flags & 1) != 0 ||
					(flags & 0x10) != 0)
				{
					sendNack(header.getDestinationAddress().getCode(),
						header.getSourceAddress(), packetId, nackCode);
				}
				codecChainOK = false;
				break;
			}
			
			// Each decoder wraps the previous one, so the first descriptor entry is wrapped
			// directly around the raw stream and the data is read through the last one. This is
			// the reverse of the order doSend built its encoders in.
			if (decoder != null)
			{
				// Successfully created a codec. Embed them all into a chain, starting from the data
				// input stream.
				lastStreamInChain = decoder;
			}
			else
			{
				// We can't create a decoding stream, so we can't decode the data
				// and send a NACK directly.
				if ((flags & 1) != 0 ||
					(flags & 0x10) != 0)
				{
					sendNack(header.getDestinationAddress().getCode(),
						header.getSourceAddress(), packetId,
						(byte) 49);
				}
				codecChainOK = false;
				break;
			}
		}
		
		// Indicate to the packet header whether the packet was sent in an encrypted way
		header.setFlagged(isEncrypted);
		
		Result res = Result.Z7_OK;
		if (codecChainOK)
		{
			if (debug) m_logger.debug("codec chain built with " + codecChain.size() + " codecs " + codecChain);
			
	        short contentId;
			short commandId;
			try {
				DataInputStream dis;
				// An existing DataInputStream is reused rather than wrapped again.
				if (lastStreamInChain instanceof DataInputStream)
					dis = (DataInputStream) lastStreamInChain;
				else
					dis = new DataInputStream(lastStreamInChain);
				contentId = dis.readShort();
				commandId = dis.readShort();
			} catch (IOException ex) {
				cleanUpCodecChain(lastStreamInChain);
				// Compared by class name; Z7_E_COMPRESSION_FAILED makes processPacket retry the
				// packet with the other key.
				if (ex.getClass().getName().equals("java.util.zip.ZipException"))
				{
					m_logger.warn("Failed to uncompress packet content identifier " +
						"with error = " + ex);
					res = Result.Z7_E_COMPRESSION_FAILED;
				}
				else
				{
					m_logger.warn("Failed to read packet content identifier " +
						"with error = " + ex);
					res = Result.Z7_E_SOCKET_RECEIVE_FAILED;
				}
				return res;
			}

			if (debug) m_logger.debug("Received content id " + (0xffff&contentId) + ", command id " + (0xffff&commandId));
			
			if (m_trafficStatisticsObserver != null)
				m_trafficStatisticsObserver.dataBytesIn(header, contentId, commandId);			
			
			// Check if the message has been sent unencrypted while encryption with this
			// endpoint is activated. If so, we ignore the message.
			if (!isEncrypted && (key != null))
			{
				synchronized (m_allowedUnencryptedContents)
				{
					List allowedIds = (List) m_allowedUnencryptedContents.get(contentId);
					if (allowedIds == null || (!allowedIds.contains(new Integer(commandId)) &&
											   !allowedIds.contains(new Integer(-1))))
					{
						// Sources with host id and instance id 0 are exempt
						TransportAddress sourceAddress = header.getSourceAddress();
						// A source with both device id and code 0 is let through even without
						// permission.
						if (sourceAddress.getDeviceId() != 0 || sourceAddress.getCode() != 0)
						{
							m_logger.warn("Received unencrypted data (content id " + (contentId&0xffff) +
					          ", command id " + (commandId&0xffff) + ") from endpoint " +
					          "with which we share an encryption key " +
                              "(" + sourceAddress.getBrand() + "-" +
                              sourceAddress.getDeviceId() + "-" +
                              (int) sourceAddress.getCode() + ") " +
					          "=> ignoring data");
							if ((flags & 1) != 0 ||
								(flags & 0x10) != 0)
							{
								sendNack(header.getDestinationAddress().getCode(),
									header.getSourceAddress(), packetId,
									(byte) 49);
							}
							cleanUpCodecChain(lastStreamInChain);
							// Returns Z7_OK, so processPacket does not try the other key for a
							// packet that was simply not encrypted.
							return Result.Z7_OK;
						}
					}					
				}
			}
			
			// Make up lookup key for handler lookup. The content id goes into the higher
			// 2 bytes, the local instance id into the lower bytes.
			int contentInstanceId = contentId << 16 |
					(header.getDestinationAddress().getCode() & 0xff);
			// Make up a second lookup key for default instances.
			int contentDefaultInstanceId = contentId << 16 | 0x0; 
			// get the content handler
			StreamHandler contentHandler = null;
			// Search order: in the map of the full source address, the content key with this
			// instance, then with instance 0, then content id -1 with this instance, then with
			// instance 0; then the same four in the map of the source device with code 0; then the
			// global map (with this instance, then with 0); then m_defaultContentHandler.
			synchronized (m_addressContentHandlers) {
				IntArrayMap map = (IntArrayMap) m_addressContentHandlers.get(header.getSourceAddress());
				if (map != null) {
					// look for:
					// - local instance specific handler for fully qualified address (NOC+Host+Connector)
					contentHandler = (StreamHandler) map
							.get(contentInstanceId);
					if (contentHandler == null) {
						// look for:
						// - default local connector instance handler for fully qualified address (NOC+Host+Connector)
						contentHandler = (StreamHandler) map
								.get(contentDefaultInstanceId);
						// look for:
						// - local connector specific default handler
						int contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16 | 
						        header.getDestinationAddress().getCode();
						if (contentHandler == null) {
						    contentHandler = (StreamHandler) map.get(contentDefaultHandlerInstanceId);
						    // look for:
						    // - any local connector default handler
							if (contentHandler == null) {
							    contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16;
							    contentHandler = (StreamHandler) map.get(contentDefaultHandlerInstanceId);
							}
						}
					}
				}
				// If no content handler was found, look for a specific or default instance handler
				// for the same address, but exclude the instance id from the address.
				if (contentHandler == null && header.getSourceAddress().getCode() != 0)
				{
					TransportAddress baseAddress = new TransportAddress(
							header.getSourceAddress().getBrand(),
							header.getSourceAddress().getDeviceId(), (byte) 0);
					IntArrayMap baseAddressMap = (IntArrayMap) m_addressContentHandlers.get(baseAddress);
					if (baseAddressMap != null)
					{
						// look for:
						// - local instance specific handler for base address (NOC+Host)
						contentHandler = (StreamHandler) baseAddressMap
								.get(contentInstanceId);
						if (contentHandler == null)
						{
							// look for:
							// - default local connector instance handler for base address (NOC+Host)
							contentHandler = (StreamHandler) baseAddressMap
									.get(contentDefaultInstanceId);
							int contentDefaultHandlerInstanceId = 
							        DEFAULT_CONTENTHANDLER_ID << 16 |
									header.getDestinationAddress().getCode();
							// look for:
							// - local connector specific default handler
							if (contentHandler == null) {
							    contentHandler = (StreamHandler) baseAddressMap.get(contentDefaultHandlerInstanceId);
	                            // look for:
	                            // - any local connector default handler
								if (contentHandler == null) {
								    contentDefaultHandlerInstanceId = DEFAULT_CONTENTHANDLER_ID << 16;
								    contentHandler = (StreamHandler) baseAddressMap.get(contentDefaultHandlerInstanceId);
                                    
								}
							}
						}
					}
				}
			}
			// Fall back to general content handlers if there is no address specific handler
			if (contentHandler == null)
			{
				// The global map is only tried with the two content keys; no -1 keys are looked up
				// here.
				synchronized (m_contentHandlers)
				{
					contentHandler = (StreamHandler) m_contentHandlers
							.get(contentInstanceId);
					if (contentHandler == null) {
						contentHandler = (StreamHandler) m_contentHandlers
								.get(contentDefaultInstanceId);
						if (contentHandler == null) {
							// Fall back to the default content handler if no specific
							// or default instance handler could be found
							contentHandler = m_defaultContentHandler;
						}
					}
				}
			}
			if (contentHandler == null)
			{
				m_logger.warn("No handler available for content id: "
						+ Integer.toHexString(contentInstanceId) + 
						" (default id: " + Integer.toHexString(contentDefaultInstanceId) + ")"+
						" => ignoring data");
				cleanUpCodecChain(lastStreamInChain);
				// Reason 24 is "Content handler unavailable"; the packet still counts as processed
				// (Z7_OK).
				if ((flags & 1) != 0 ||
					(flags & 0x10) != 0)
				{
					sendNack(header.getDestinationAddress().getCode(),
						header.getSourceAddress(), packetId,
						(byte) 24);
				}
				return Result.Z7_OK;
			}
			
			// Check the sequence number
			if ((flags & 8) != 0)
			{
				if (debug) m_logger.debug("Received sequence number" + (0xffff&sequenceNumber));
				
				// Example: a received 0x8005 sets the stored receive number to 5 and the packet is
				// accepted without a comparison.
				if ((sequenceNumber & 0x8000) != 0)
				{
					// If the MSB of the sequence number is set, we reset our receive
					// sequence number counter here.
					m_settings.writeShortAlt(
					        header.getDestinationAddress().getCode(),
						    header.getSourceAddress(), contentId,
						    (short) (sequenceNumber & 0x7fff));
				}
				else
				{
					// Normally, we compare the packet's sequence number to the
					// one stored for the packet's content id
					short expectedSequenceNumber = (short) (m_settings.readShortAlt(
							header.getDestinationAddress().getCode(),
							header.getSourceAddress(), contentId) & 0x7fff);
					// A mismatch is nacked with reason 64 whatever the ack flags say; the sender's
					// processNack then moves its send sequence number.
					if (sequenceNumber != expectedSequenceNumber)
					{
						m_logger.warn("Received packet out of order");
						sendNack(header.getDestinationAddress().getCode(),
								header.getSourceAddress(),
								packetId, (byte) 64);
						cleanUpCodecChain(lastStreamInChain);
						return Result.Z7_OK;
					}
				}
			}
			
			Object token = null;
			
			// Pass the data to the content handler.
			// For a response, notify the delivery observer of the original request.
			// For a request, pass on the pending packet info struct in the token.
			// For data, create a pending packet info struct if an ack is needed.
			if ((flags & 0x20) != 0)
			{
				// If the alternative transport flag is not set, we can remove the
				// delivery info. Otherwise we keep it in our map because further alternative
				// transport responses might arrive later.
				PendingMessage deliveryInfo = null;
				// With flag 0x80 more responses to the same packet id may follow, so the entry is
				// only read and stays registered.
				if ((flags & 0x80) == 0)
				{
					synchronized(m_pendingDeliveries)
					{
						// Check if the entry for that packet id does really match the response's
						// source address before removing the entry from our map. If not, 
						// ignore the response.
						boolean removePendingDelivery = true; 
						deliveryInfo = (PendingMessage) m_pendingDeliveries.get(packetId);
						if (deliveryInfo != null)
						{
							TransportAddress address = header.getSourceAddress();
							TransportAddress expectedAddress = deliveryInfo.getAddress();
							if ((address != null) && (expectedAddress != null) && !address.sameDeviceAs(expectedAddress))
							{
								m_logger.warn("Received response with matching packet ("
									+ packetId + "), but different transport address.");
								deliveryInfo = null;
								// A response from another device leaves the pending entry in
								// place, so the expected sender can still answer.
								removePendingDelivery = false;
							}
						}
						if (removePendingDelivery)
						{
							m_pendingDeliveries.remove(packetId);
						}
					}
				}
				else
				{
					synchronized(m_pendingDeliveries)
					{
						deliveryInfo = (PendingMessage) m_pendingDeliveries.get(packetId);
					}
				}
				if (deliveryInfo == null)
				{
					m_logger.warn("Received response for unknown packet id " + (0xffff&packetId));
				}
				else if (deliveryInfo.getOpcode() != contentId)
				{
					m_logger.error("Received response (packet id " + (0xffff&packetId) + ") whose content id (" +
							       (0xffff&contentId) + ") does not match the content id of the original " +
							       "request (" + deliveryInfo.getOpcode() + ") - ignoring packet");
				}
				else
				{
					token = deliveryInfo.getToken();
					
					// The observer of the request hears of the response first, then the handler
					// gets the request's original token with processSignal.
					if (deliveryInfo.getCallback() != null)
						deliveryInfo.getCallback().onResponse(
								header.getSourceAddress(), token);
					
					m_logger.info(transportMessageToString(false, header, contentId, commandId, null,
							token, false, (byte) 1, flags, packetId, (short)0));
					
					if (debug)
						m_logger.debug("passing response to content handler, original token: " + token);
					res = contentHandler.processSignal(token, header, contentId, commandId, lastStreamInChain);
				}
			}
			else if ((flags & 0x10) != 0)
			{
				// The third argument marks the info as a request and the fourth records whether an
				// ack was requested; acknowledge and sendResponse read both.
				Z7TransportPendingPacketInfo packetInfo = new Z7TransportPendingPacketInfo(
						header.getSourceAddress(), packetId, true,
						((flags & 1) != 0),
						header.getDestinationAddress().getCode());
				// This token is what the handler must pass to sendResponse or acknowledge later.
				token = packetInfo;
				synchronized (m_pendingReceivedPackets)
				{
					// Added before the handler runs, so a response sent from inside processOutput
					// finds the entry.
					m_pendingReceivedPackets.put(packetInfo, packetInfo);
				}

				if (debug) m_logger.debug("passing request to content handler");
				
				m_logger.info(transportMessageToString(false, header, contentId, commandId, null,
						token, false, (byte) 1, flags, packetId, (short)0));
				
				res = contentHandler.processOutput(token, header, contentId, commandId, lastStreamInChain);
			}
			else
			{
				// Plain data is tracked only when the sender asked for an ack; otherwise the
				// handler gets a null token and acknowledge ignores it.
				if ((flags & 1) != 0)
				{
					Z7TransportPendingPacketInfo packetInfo = new Z7TransportPendingPacketInfo(
							header.getSourceAddress(), packetId, false, true,
							header.getDestinationAddress().getCode());
					token = packetInfo;
					synchronized (m_pendingReceivedPackets)
					{
						m_pendingReceivedPackets.put(packetInfo, packetInfo);
					}
				}
				if (debug) m_logger.debug("passing data to content handler");
				
				m_logger.info(transportMessageToString(false, header, contentId, commandId, null,
						token, false, (byte) 1, flags, packetId, (short)0));
				
				res = contentHandler.processInput(token, header, contentId, commandId, lastStreamInChain);
			}

			if (debug)
				m_logger.debug("...content handler returned result code: " + res);
			
			if (m_trafficObserver != null)
				m_trafficObserver.sendFrame(header, packetId, (byte) 0, flags,
						contentId, commandId);			
		}
		else
		{
			// On a failed chain the decoders built so far are cleaned up and res stays Z7_OK, so
			// no key retry follows; any nack was already sent above.
			cleanUpCodecChain(lastStreamInChain);
		}
		return res;		
	}
	
	/**
	 * Writes an ack or nack with a caller-chosen source address, for packets answered on another
	 * endpoint's behalf. A nack carries that source address and the reason in the same 11-byte
	 * layout processNack reads. No observer is told about it.
	 */
	public Result sendAcknowledgementOnBehalfOf(TransportAddress localAddress,
			TransportAddress destination, short packetId, boolean bPositive,
			byte reasonCode)
	{
		// The hint is looked up for the destination, as for packets sent in this endpoint's own
		// name.
		byte relayIdHint = m_settings.readByte(destination);

		int dataSize;
		byte opcode;
		if (bPositive)
		{
			dataSize = 2;
			opcode = 1;
		}
		else
		{
			dataSize = 2 + 8 + 1;
			opcode = 2;
		}
		
		PacketHeader header = new PacketHeader(
				(byte) 1, opcode, 0,
				localAddress, destination, relayIdHint);
		// packet header + packet id (+ 8 address bytes + 1 reason code byte for a nack)
		header.setPacketSize(header.getHeaderSize()+dataSize);
		m_logger.info(transportMessageToString(true, header, (short)0, (short)0, null,
				null, false, (byte) 1, (short) 0, packetId, bPositive?(short)0:(short)reasonCode));
		synchronized (m_sendMutex)
		{
			try
			{
				header.write(m_outputStream);
				m_outputStream.writeShort(packetId);
				if (!bPositive)
				{
					localAddress.write(m_outputStream);
					m_outputStream.write(reasonCode);
				}
				m_outputStream.flush();
			} catch (IOException e)
			{
				m_logger.warn("Failed to send ack/nack");
				return Result.Z7_E_SOCKET_SEND_FAILED;
			}
		}
		
		return Result.Z7_OK;
	}
	
	/**
	 * Sends a nack with this endpoint's own address (root plus instance) as the failure address;
	 * the payload matches the 2 + 8 + 1 byte entries read by processNack.
	 */
	private Result sendNack(byte localInstanceId, TransportAddress destination, short packetId, byte reasonCode)
	{
		TransportAddress localAddress = new TransportAddress(m_settings.getRoot(), localInstanceId);
		byte relayIdHint = m_settings.readByte(destination);
		
		PacketHeader header = new PacketHeader(
				(byte) 1,
				(byte) 2, 0, localAddress,
				destination, relayIdHint);
		// packet header + packet id + 8 address bytes + 1 reason code byte
		header.setPacketSize(header.getHeaderSize()+2+8+1);
				
		m_logger.info(transportMessageToString(true, header, (short)0, (short)0, null,
				null, false, (byte) 1, (short) 0, packetId, (short)reasonCode));
		
		synchronized (m_sendMutex)
		{
			try
			{
				header.write(m_outputStream);
				m_outputStream.writeShort(packetId);
				localAddress.write(m_outputStream);
				m_outputStream.write(reasonCode);
				m_outputStream.flush();
			} catch (IOException e)
			{
				m_logger.warn("Failed to send nack");
				return Result.Z7_E_SOCKET_SEND_FAILED;
			}
		}

		if (m_trafficObserver != null)
			m_trafficObserver.sendAck(header, packetId, (short) 0, (short) 0, (short) 0);
		if (m_trafficStatisticsObserver != null)
			m_trafficStatisticsObserver.dataBytesOut(header, (short)0, (short)0);
		
		// Returns Z7_OK once written; no entry is registered, since a nack is not answered.
		return Result.Z7_OK;
	}
	
	/**
	 * Public status send that is not a response and takes a new packet id from the settings.
	 */
	public Result sendStatus(byte localInstanceId, TransportAddress toAddress,
								ResponseListener deliveryObserver, Object token,
								boolean sendPacketList, boolean dataAvailable, boolean pause)
	{
		return sendStatus(localInstanceId, toAddress, deliveryObserver, token, sendPacketList,
	                      dataAvailable, pause, false, m_settings.getVersion());
	}
	
	/**
	 * Builds a status packet (opcode 5). With a packet list it names every received packet from
	 * toAddress for this instance that is still unanswered; the peer's processStatus uses that
	 * list to keep, extend or time out its deliveries.
	 */
	private Result sendStatus(byte localInstanceId, TransportAddress toAddress,
	                            ResponseListener deliveryObserver, Object token,
	                            boolean sendPacketList, boolean dataAvailable, boolean pause,
	                            boolean response, short packetId)
	{
		short flags = 0;
		if (sendPacketList)
		{
			flags |= 2;
		}
		
		// ack needed and response requested
		if (deliveryObserver != null)
			flags |= 5;

		if (dataAvailable)
		{
			flags |= 0x10;
		}
		if (pause)
		{
			flags |= 0x20;
		}
		
		if (response)
		{
			flags |= 8;
		}
		
		List pendingPacketIds = new ArrayList();
		
		if (sendPacketList)
		{
			synchronized(m_pendingReceivedPackets)
			{
				for (int i=0; i < m_pendingReceivedPackets.size(); ++i)
				{
					Z7TransportPendingPacketInfo packetInfo =
							(Z7TransportPendingPacketInfo) m_pendingReceivedPackets.getAt(i);
					// Check if the packet info matches the destination address of the packet
					// that is to be sent and that the packet belongs to the local instance where
					// the packet is sent from.
					if (packetInfo.getSourceAddress().equals(toAddress) &&
						(packetInfo.getLocalInstanceId() == localInstanceId))
						pendingPacketIds.add(new Short(packetInfo.getPacketId()));
				}
			}
		}
		
		byte relayIdHint = m_settings.readByte(toAddress);
		
		TransportAddress localAddress = new TransportAddress(
				m_settings.getRoot(), localInstanceId);
		
		PacketHeader header = new PacketHeader(
				(byte) 1,
				(byte) 5, 0, localAddress,
				toAddress, relayIdHint);
		
		// Any of bits 1 and 4 means an answer is expected, which lets an active logical timeout
		// record this id.
		boolean isAnswerExpected = ((flags & 5) != 0);
		supplyOptionalHeaderAttributes(packetId, header, null, isAnswerExpected);
		
		// packet header + packet id + flags + 2 bytes for each packet ack
		header.setPacketSize(header.getHeaderSize() + 2 + 2 + pendingPacketIds.size() * 2);
		
		if (deliveryObserver != null)
		{
			synchronized(m_pendingDeliveries)
			{
				// Content id -1 and a true last argument, unlike the entries of sendPing and
				// doSend.
				m_pendingDeliveries.put(packetId, new PendingMessage(deliveryObserver,
						token, toAddress, (short) -1, false, localInstanceId, true));
			}
		}
		
		m_logger.info(transportMessageToString(true, header, (short)0, (short)0, deliveryObserver, token, false, (byte) 1, (short) 0, packetId, (short)0));		
		
		synchronized(m_sendMutex)
		{
			try
			{
				header.write(m_outputStream);
				m_outputStream.writeShort(packetId);
				m_outputStream.writeShort(flags);
				
				Iterator iter = pendingPacketIds.iterator();
				while (iter.hasNext())
				{
					Short packetIdToStream = (Short) iter.next();
					m_outputStream.writeShort(packetIdToStream.shortValue());
				}
				
				m_outputStream.flush();
			}
			catch (IOException e)
			{
				m_logger.warn("failed to send status");
				
				// remove delivery info
				synchronized(m_pendingDeliveries)
				{
					// On a failed write the entry is removed again, but unlike sendPing and doSend
					// the observer is not told.
					m_pendingDeliveries.remove(packetId);
				}
				
				return Result.Z7_E_SOCKET_SEND_FAILED;
			}
		}
				
		if (m_trafficObserver != null)
			m_trafficObserver.sendAck(header, packetId, flags, (short) 0, (short) 0);
		
		return Result.Z7_OK;
	}
	
	/**
	 * Fails every pending delivery with the given reason, for instance after a receive error.
	 * Entries are taken out one at a time, so each callback runs without the lock held, and
	 * entries added during the loop are drained too.
	 */
	public void abandonDeliveries(byte reason)
	{
		PendingMessage deliveryInfo;
		while ((deliveryInfo = getNextPendingDelivery()) != null)
		{
			if (deliveryInfo.getCallback() != null)
			{
				TransportAddress localAddress = new TransportAddress(m_settings.getRoot(),
						deliveryInfo.getPriority());
				deliveryInfo.getCallback().onResponseWithCode(localAddress, deliveryInfo.getToken(), reason);
			}
		}
	}
	
	/**
	 * Removes and returns the first entry, or null when the map is empty.
	 */
	private PendingMessage getNextPendingDelivery()
	{
		PendingMessage deliveryInfo = null;
		
		synchronized (m_pendingDeliveries)
		{
			if (m_pendingDeliveries.size() > 0){
				deliveryInfo = (PendingMessage) m_pendingDeliveries
						.removeAt(0);
			}
		}
		
		return deliveryInfo;
	}
	
	/**
	 * Abandons all pending deliveries corresponding to given delivery observer.
	 */
	public void abandonDeliveries(ResponseListener deliveryObserver) {
		synchronized (m_pendingDeliveries) {
			int numDeliveryInfo = m_pendingDeliveries.size();
			// Same index adjustment after removeAt as in processTimeouts.
			for (int i=0; i < numDeliveryInfo; ++i) {
				PendingMessage deliveryInfo = (PendingMessage) m_pendingDeliveries
						.getAt(i);
				if (deliveryInfo.getCallback() == deliveryObserver) {
					m_pendingDeliveries.removeAt(i);
					--i;
					--numDeliveryInfo;
				}
			}
		}
	}

	/**
	 * Time outs all pending deliveries corresponding to given delivery observer.
	 */
	public void timeoutDeliveries(ResponseListener deliveryObserver) {
		synchronized (m_pendingDeliveries) {
			int numDeliveryInfo = m_pendingDeliveries.size();
			for (int i=0; i < numDeliveryInfo; ++i) {
				PendingMessage deliveryInfo = (PendingMessage) m_pendingDeliveries
						.getAt(i);
				if (deliveryInfo.getCallback() == deliveryObserver) {
					deliveryInfo.getCallback().onFailure(
							deliveryInfo.getAddress(),
							deliveryInfo.getToken());
					m_pendingDeliveries.removeAt(i);
					--i;
					--numDeliveryInfo;
				}
			}
		}
	}
	
	/**
	 * Variant without caller-supplied optional header attributes.
	 */
	protected Result doSend(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, short packetId, Object data,
			ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority, short flags,
			TransportProfile endpointInfo, int maxPayloadSize, List codecChain)
	{
		return doSend(localInstanceId, toAddress, contentId, commandId, packetId, data,
				deliveryObserver, token, disableEncryption, priority,
				flags, endpointInfo, maxPayloadSize, codecChain, null);
	}
	
	/**
	 * Builds and writes one data packet. The payload goes into a byte buffer first: packet id,
	 * shifted flags with priority, optional sequence number and the codec descriptor in plain
	 * form, then content id, command id and data through the encoder chain. Only then is the
	 * header's size set and header plus buffer written under m_sendMutex, so a failing codec or
	 * serializer sends nothing.
	 */
	protected Result doSend(byte localInstanceId, TransportAddress toAddress, short contentId,
			short commandId, short packetId, Object data,
			ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority, short flags,
			TransportProfile endpointInfo, int maxPayloadSize, List codecChain,
			HeaderContainer optionalAttributes)
	{
		Result res = Result.Z7_OK;
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("doSend called with:\n"
					     + "localInstanceId="+localInstanceId+"\n"
					     + "toAddress="+toAddress+"\n"
					     + "contentId="+contentId+"\n"
					     + "commandId="+commandId+"\n"
					     + "packetId="+packetId+"\n"
					     + "data="+data+"\n"
					     + "token="+token+"\n"
					     + "disableEncryption="+disableEncryption+"\n"
					     + "priority="+priority+"\n"
					     + "flags="+flags+"\n"
					     + "endpointInfo="+endpointInfo+"\n"
					     + "maxPayloadSize="+maxPayloadSize);
		}
		
		// Hint for the destination, as learned by onHeader.
		byte relayIdHint = m_settings.readByte(toAddress);
		
		TransportAddress localAddress = new TransportAddress(
				m_settings.getRoot(), localInstanceId);
		
		PacketHeader header = new PacketHeader(
				(byte) 1,
				(byte) 0, 0, localAddress,
				toAddress, relayIdHint);
		
		// Ack requested (1) or request (0x10) counts as expecting an answer for the logical
		// timeout.
		boolean isAnswerExpected = ((flags & 1) != 0 ||
			       					(flags & 0x10) != 0);
		supplyOptionalHeaderAttributes(packetId, header, optionalAttributes, isAnswerExpected);

		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("optionalAttributes(external)="+optionalAttributes+"\n"+
				           "optionalAttributes(final)="+header.getOptionalAttributes());
		}

		// Holds the whole payload, so its size is known before the header, which carries the
		// packet size, is written.
		AccessibleByteArrayOutputStream bufferOutputStreamBytes =
				new AccessibleByteArrayOutputStream();
		DataOutputStream bufferOutputStream =
				new DataOutputStream(bufferOutputStreamBytes);

		Result[] endpointInfoResult = new Result[1];		
		// A profile supplied by the caller is used as given; otherwise the settings are asked for
		// this instance and destination.
		if (endpointInfo==null) {
			endpointInfo = m_settings.readArray(
					localInstanceId, toAddress, endpointInfoResult);
		}		
		// With encryption disabled no key is used even when the endpoint has one.
		byte[] key = disableEncryption ? null :
			endpointInfo == null ? null : endpointInfo.getKeyData();
		
		boolean codecChainOK = true;
		OutputStream lastStreamInChain = bufferOutputStream;
		
		// Set up the codec chain descriptor which will later be saved in the stream
		// before the packet's payload. A separate byte buffer is needed because the
		// descriptor is written ahead of the encoded payload.
		AccessibleByteArrayOutputStream codecChainDescriptorOutputStreamBytes =
				new AccessibleByteArrayOutputStream();	
		DataOutputStream codecChainDescriptorOutputStream =
			new DataOutputStream(codecChainDescriptorOutputStreamBytes);

		boolean debug = m_logger.isDebugEnabled();
		
		if (debug && disableEncryption)
		{
			m_logger.debug("disabling encryption for this message");
		}
		// If no codec chain is given, we have to query the endpoint
		if (codecChain == null)
		{
			// Unknown endpoint with no chain given: the list is empty, so the payload is sent
			// unencoded.
			if (endpointInfo == null)
			{
				codecChain = new ArrayList();
			}
			else
			{
				codecChain = endpointInfo.getItems();
			}
		}
		
		// Apply codecs in reverse order
		int numCodecs = codecChain.size();

		// Compression is always applied between two endpoints with host id 4
		if (localAddress.getDeviceId() == 4 
				&& toAddress != null && toAddress.getDeviceId() == 4)
		{
			Short compression = new Short((short) 32);
			if (!codecChain.contains(compression)) {
				codecChain.add(compression);
				// Update number of codecs
				numCodecs = codecChain.size();
			}
		}
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("Applying " + numCodecs + " codecs with key=" + key);
		}

		// Create codec chain & save it in the codec chain descriptor byte array. We iterate
		// backwards through the chain of codecs because we are starting from the payload data
		// side and working our way up to the stream that will eventually be written into
		// the packet's data stream, namely the "bufferOutputStream".
		for (int i = numCodecs - 1; i >= 0; --i)
		{
			try {
				// Create unpacked codecId from Short object
				short codecId = ((Short) codecChain.get(i)).shortValue();
				
				if (m_logger.isDebugEnabled())
				{
					m_logger.debug("Applying codec with id=" + codecId);
				}
				
				boolean keyRequired = false; // Reset flag
				OutputStream encoder = null; // Reset encoder
				switch (codecId)
				{
					case 32:
						encoder = wrapOutputStream(codecId, key, lastStreamInChain);
						break;
					case 64:
						keyRequired = true;						
						if (key != null)
						{
							encoder = wrapOutputStream(codecId, key, lastStreamInChain);
						}
						break;
					case 96:
						keyRequired = true;						
						if (key != null)
						{
							encoder = wrapOutputStream(codecId, key, lastStreamInChain);
						}
						break;
					case 97:
						keyRequired = true;						
						if (key != null)
						{
							encoder = wrapOutputStream(codecId, key, lastStreamInChain);
						}
						break;
					default:
						m_logger.error("unsupported codecId " + codecId);
						res = Result.Z7_E_UNSUPPORTED_CODEC;
						codecChainOK = false;
						break;
				}
				
				if (!codecChainOK)
					break;
				
				// Codecs that require a key are skipped when encryption is disabled.
				if (!disableEncryption || !keyRequired)
				{
					if (keyRequired && key == null)
					{
						m_logger.error("trying to encrypt packet, but don't have a key for the endpoint");
						// Encryption is on but there is no key, so the send stops with
						// Z7_E_INVALID_STATE instead of going out unencrypted.
						res = Result.Z7_E_INVALID_STATE;
						codecChainOK = false;
						break;
					}
					if (encoder == null)
					{
						// A null from wrapOutputStream means the subclass could not build this
						// codec.
						res = Result.Z7_E_CODEC_CREATION_FAILURE;
						codecChainOK = false;
						break;
					}
					lastStreamInChain = encoder;
					// Written in the same backward order, which is the order in which
					// processPayload wraps its decoders.
					writeCodecId(codecChainDescriptorOutputStream, codecId);
				}
			}
			catch (IOException e)
			{
				m_logger.warn("Error writing codec chain descriptor");
				// If building fails, an encoder already made is finished with perform before the
				// send is abandoned.
				if ( lastStreamInChain instanceof IoTask ) {
	                 try
	                 {
	                     ((IoTask) lastStreamInChain).perform();
	                 } catch (IOException ioe) {
	                     m_logger.warn("Unable to close Z7CodecEncoder", ioe);
	                 }
				}
				res = Result.Z7_E_SOCKET_SEND_FAILED;
				codecChainOK = false;
				break;
			}
		}
		
		if (codecChainOK)
		{
			if (debug) m_logger.debug("Codec chain built with " + numCodecs + " codecs " + codecChain);
			
			boolean writeSucceeded = false;
			
			try
			{
				// put everything into the encoded stream chain, starting with the packet
				// identifier.
				if (debug) m_logger.debug("Sending packet id " + (0xffff&packetId));
				// These fields go straight to bufferOutputStream, bypassing the codecs, because
				// the receiver reads them before it can build its decoders.
				bufferOutputStream.writeShort(packetId);

				// write packet flags & set priority
				if (debug) m_logger.debug("Sending flags " + (0xffff&flags) + " and priority " +
						(priority & 0x3));
				int bitsConsumed = 2;
				// Flags are shifted left by two and the priority fills the low two bits. Example:
				// flags 0x11 with priority 1 give 0x45; processData shifts 0x45 right by two and
				// gets 0x11 back.
				bufferOutputStream.writeShort((short) (flags << bitsConsumed | priority & 0x3));

				// If sequences need to be delivered in order, each packet is tagged with
				// a sequence identifier.
				if ((flags & 8) != 0)
				{
					// The current send number for this instance, peer and content id; processNack
					// moves it after an out-of-order nack.
					short sequenceNumber = m_settings.readShort(
					    localInstanceId, toAddress, contentId);
					if (debug) m_logger.debug("Sending sequence number " + (0xffff&sequenceNumber));
					bufferOutputStream.writeShort(sequenceNumber);
				}
				
				// Now write the codec chain descriptor length byte 
				// and the codec chain descriptor that we have saved in the temporary
				// buffer before.
				if (debug) m_logger.debug("Sending codec chain descriptor length byte " +
				                  codecChainDescriptorOutputStreamBytes.size());
				// Example: the chain [32, 64] gives two descriptor bytes, so the length byte is 2.
				bufferOutputStream.write((byte) codecChainDescriptorOutputStreamBytes.size());
				if (debug) m_logger.debug("Sending codec chain descriptor " + codecChainDescriptorOutputStreamBytes);
				bufferOutputStream.write(codecChainDescriptorOutputStreamBytes.getByteArray(), 0,
					     codecChainDescriptorOutputStreamBytes.size());
	
				// write content identifier			
				DataOutputStream dos;
				if (lastStreamInChain instanceof DataOutputStream)
					dos = (DataOutputStream) lastStreamInChain;
				else
					dos = new DataOutputStream(lastStreamInChain);
				if (debug) m_logger.debug("Writing content id short " + contentId);
				// Content and command id are the first bytes through the codecs, matching what
				// processPayload reads after building its decoders.
				dos.writeShort(contentId);
				if (debug) m_logger.debug("Writing command id short  " + commandId);
				dos.writeShort(commandId);
				dos.flush();
				// write data itself
				if(data instanceof byte[])
					lastStreamInChain.write((byte[])data);
				else if (data instanceof DataWriter)
					((DataWriter) data).write(lastStreamInChain);
				else if (data instanceof StreamWrapper)
					((StreamWrapper) data).wrap(lastStreamInChain);
				else
				{
					Serializer.serialize(data, lastStreamInChain);
				}
				if (debug) m_logger.debug("Marshalled data represented as " + data.getClass().getName());
				// Don't close the DataOutputStream since that will also close the underlying ByteArrayOutputStream,
				// and continue writing on a closed stream will throw an exception
				lastStreamInChain.flush();
				writeSucceeded = true;
			}
			catch (IOException ex)
			{
				m_logger.warn("Failed to serialize data: " + ex.getMessage());
				res = Result.Z7_E_SOCKET_SEND_FAILED;
			}
			finally
			{
				// Runs perform on the stream the data was written to, whether or not writing
				// succeeded, and before the buffer size is read below.
				if ( lastStreamInChain instanceof IoTask ) {
                    try
                    {
                        ((IoTask) lastStreamInChain).perform();
                    } catch (IOException ioe) {
                        m_logger.warn("Unable to close Z7CodecEncoder", ioe);
                    }
				}
			}
			
			// Make sure that we are still not over the maximum payload
			// size for addresses that are limited in sending messages with
			// a certain payload size.
			if ( writeSucceeded && maxPayloadSize > 0 &&
			     bufferOutputStreamBytes.size() - 4 > maxPayloadSize )
			{
				m_logger.error("Payload size " + bufferOutputStreamBytes.size() +
					" exceeds maximum payload size " + (maxPayloadSize + 4));
				res = Result.Z7_E_OVERFLOW;
				writeSucceeded = false;
			}
			
			if (writeSucceeded)
			{
				if (debug) m_logger.debug("Payload size after codec processing: " + bufferOutputStreamBytes.size());
				// The packet size is set only now, once the encoded payload length is known.
				header.setPacketSize(header.getHeaderSize() + bufferOutputStreamBytes.size());
				
				m_logger.info(transportMessageToString(true, header, contentId, commandId, deliveryObserver,
                                                       token, disableEncryption, priority, flags, packetId, (short)0));		
				// Registered before the write, so an ack or response read by the receive thread
				// right after the flush finds the entry.
				if (deliveryObserver != null)
				{
					boolean isRequest = (flags & 0x10) != 0;
					synchronized(m_pendingDeliveries)
					{
						m_pendingDeliveries.put(packetId, new PendingMessage(
								deliveryObserver, token, toAddress, contentId, isRequest,
								localInstanceId, false));
					}
				}
				
				synchronized(m_sendMutex)
				{
					if (debug) m_logger.debug("send data header: " + header);
					
					try
					{
						header.write(m_outputStream);
						// write the serialized and optionally encoded
						// byte array into the stream
						m_outputStream.write(bufferOutputStreamBytes.getByteArray(), 0,
							bufferOutputStreamBytes.size());
						m_outputStream.flush();
						if (m_trafficStatisticsObserver != null)
							m_trafficStatisticsObserver.dataBytesOut(header, contentId, commandId);
					}
					catch (IOException e)
					{
						m_logger.trace("Failed to send data ", e);
						m_logger.warn("Failed to send data, m_outputStream = " + m_outputStream);

						// Counts failed writes for getPackageDroppedCount; failures while building
						// the payload are not counted.
						packageDroppedCount ++;
						
						res = Result.Z7_E_SOCKET_SEND_FAILED;
						
						// The observer hears of the failure with reason 19 and the entry is
						// removed, so no timeout reports it a second time.
						if (deliveryObserver != null)
							deliveryObserver.onResponseWithCode(localAddress, token,
									(byte) 19);
						synchronized(m_pendingDeliveries)
						{
							m_pendingDeliveries.remove(packetId);
						}

						return res;
					}
				}
				
				if (m_trafficObserver != null)
					m_trafficObserver.sendAck(header, packetId, flags, contentId, commandId);
			}
		}
		
		return res;
	}
	
	/**
	 * Example: 64 has none of the top three bits set and is written as the single byte 0x40;
	 * 0xE105 is written as two bytes, which processPayload recognizes by the 0xE0 bits of its
	 * first byte.
	 */
	private void writeCodecId(DataOutputStream outputStream, short codecId) throws IOException
	{
		// Codec ids using any of the top three bits are written as a short,
		// all others as a single byte.
		if ((codecId & 0xE000) != 0)
		{
			outputStream.writeShort(codecId);
		}
		else
		{
			outputStream.write((byte) codecId);
		}
	}
	
	/**
	 * Finishes a decoder chain that was not read to its end; only the outermost stream is passed
	 * to perform, and failures are only logged.
	 */
	private void cleanUpCodecChain(InputStream inputStream) {
		if (inputStream != null && inputStream instanceof IoTask)
		{
			try
			{
				( (IoTask)inputStream).perform();
			} catch (IOException ioe)
			{
				m_logger.error("Unable to clean up the inputstream",ioe);
			}
		}
	}
	
	/**
	 * Applies a logical timeout that is attached to outgoing packets until a reply
	 * to one of the packets sent with it arrives. A new call replaces the previous
	 * timeout.
	 * 
	 * @param timeout  Logical timeout value, must be positive.
	 */
	public void applyLogicalTimeout(long timeout) {
		if (timeout <= 0)
			throw new IllegalArgumentException("Logical timeout value must be positive");
		LogicalTimeoutInfo info = new LogicalTimeoutInfo(timeout);
		synchronized (m_globalAttributesMutex) {
			m_pendingLogicalTimeoutInfo = info;
		}
	}

	/**
	 * Builds the optional header attributes: the logical timeout first if one is active, then any
	 * caller-supplied attributes. The header is left without optional attributes when both are
	 * empty.
	 */
	private void supplyOptionalHeaderAttributes(short packetId,
			PacketHeader header,
			HeaderContainer optionalAttributes,
			boolean isAnswerExpected)
	{
		HeaderContainer attributes = null;
		
		// Attach the logical timeout if one is pending.
		if (isLogicalTimeoutInfoSendingActive()) {
			// Check again with synchronization in a double-checked locking pattern.
			synchronized (m_globalAttributesMutex) {
				if (isLogicalTimeoutInfoSendingActive()) {
					// Only packets that expect an answer are recorded; the timeout is attached to
					// the header either way.
					if (isAnswerExpected)
						m_pendingLogicalTimeoutInfo.addPendingPacketId(packetId);
					attributes = new HeaderContainer();
					attributes.put(
							0,
							m_pendingLogicalTimeoutInfo.timeout);
				}
			}
		}
		
		// add in additional optional attributes if supplied
		if (optionalAttributes != null && !optionalAttributes.isEmpty()) {
			if (attributes == null)
				attributes = new HeaderContainer();
			attributes.putAll(optionalAttributes);
		}
		
		// Write optional attributes into header
		if (attributes != null && !attributes.isEmpty()) {
			header.setOptionalAttributes(attributes);
		}
	}
	
	/**
	 * Ends the active logical timeout when packetId was sent while it was active and expected an
	 * answer; called from the ack, partial ack, status response, ping echo and data response
	 * paths.
	 */
	private void releasePendingLogicalTimeoutInfoIfAny(short packetId) {
		if (isLogicalTimeoutInfoSendingActive()) {
			synchronized (m_globalAttributesMutex) {
				if (isLogicalTimeoutInfoSendingActive()) {
					if (m_pendingLogicalTimeoutInfo.hasPendingPacket(packetId))
						m_pendingLogicalTimeoutInfo = null;
				}
			}
		}
	}
	
	/**
	 * Unsynchronized read; the callers above repeat it under m_globalAttributesMutex before
	 * acting.
	 */
	protected final boolean isLogicalTimeoutInfoSendingActive() {
		return m_pendingLogicalTimeoutInfo != null;
	}
	
	/**
	 * True only when a timeout is active and at least one answer-expecting packet was sent with
	 * it.
	 */
	protected final boolean isLogicalTimeoutInfoPendingForResponse() {
		return (m_pendingLogicalTimeoutInfo != null &&
				m_pendingLogicalTimeoutInfo.hasPendingPacketIds());
	}

    /**
     * Creates a loggable representation of the given content id.
     *
     * @param contentId content identifier
     */
    public static String contentIdToString(int contentId) {
        String contentName = null;

        switch (contentId) {
            case 0:
                contentName = "None";
            break;
            case 1:
                contentName = "Unauthenticated";
            break;
            case 2:
                contentName = "Directory service";
            break;
            case 3:
                contentName = "Provision";
            break;
            case 4:
                contentName = "Authenticate";
            break;
            case 5:
                contentName = "Monitor service";
            break;
            case 6:
                contentName = "Resource service";
            break;
            case 7:
                contentName = "Upgrade service";
            break;
            case 8:
                contentName = "System email service";
            break;
            case 9:
                contentName = "Connector";
            break;
            case 10:
                contentName = "Admin service";
            break;
            case 11:
                contentName = "Diagnostic service";
            break;
            case 12:
                contentName = "Statistics service";
            break;
            case 13:
                contentName = "Notification channel";
            break;
            case 254:
                contentName = "Data transfer";
            break;
            case 127:
                contentName = "Stream control";
            break;
            case 255:
                contentName = "Account settings";
            break;
            case 256:
                contentName = "Mail";
            break;
            case 257:
                contentName = "Calendar";
            break;
            case 258:
                contentName = "Contacts";
            break;
            case 260:
                contentName = "Trigger";
            break;
            case 261:
                contentName = "Search";
            break;
            case 262:
                contentName = "Noc";
            break;
            case 272:
                contentName = "Audio";
            break;
            case 273:
                contentName = "Images";
            break;
            case 274:
                contentName = "Video";
            break;
            case 275:
                contentName = "HTTP proxy";
            break;
            case 282:
                contentName = "Feed";
            break;
            case 286:
                contentName = "Billing service";
            break;
            case 288:
                contentName = "Traffic Harmonizer";
            break;
            case 289:
                contentName = "Client Reporting";
            break;
            case 291:
                contentName = "Policy Management";
            break;
            case 4096:
                contentName = "Custom start";
            break;
            case 512:
                contentName = "Test";
            break;
            default:
                contentName = "Unknown(" + contentId + ")";
            break;
        }
        
        return contentName;
    }

    /**
     * Creates a second loggable representation of the given content id.
     *
     * @param contentId content identifier
     */
    public static String contentIdToString2(int contentId) {
        String contentName = null;

        switch (contentId) {
            case 0:
                contentName = "none";
            break;
            case 1:
                contentName = "an unauthenticated";
            break;
            case 2:
                contentName = "a directory service";
            break;
            case 3:
                contentName = "a provisioning";
            break;
            case 4:
                contentName = "an authenticate";
            break;
            case 5:
                contentName = "a monitor service";
            break;
            case 6:
                contentName = "a resource service";
            break;
            case 7:
                contentName = "an upgrade service";
            break;
            case 8:
                contentName = "a system email service";
            break;
            case 9:
                contentName = "a connector";
            break;
            case 10:
                contentName = "an administrator service";
            break;
            case 11:
                contentName = "a diagnostic service";
            break;
            case 12:
                contentName = "a statistics service";
            break;
            case 13:
                contentName = "a notification channel";
            break;
            case 254:
                contentName = "a data transfer";
            break;
            case 127:
                contentName = "a stream control";
            break;
            case 255:
                contentName = "an account settings";
            break;
            case 256:
                contentName = "a mail";
            break;
            case 257:
                contentName = "a calendar";
            break;
            case 258:
                contentName = "a contacts";
            break;
            case 260:
                contentName = "a trigger";
            break;
            case 261:
                contentName = "a search";
            break;
            case 262:
                contentName = "a noc";
            break;
            case 272:
                contentName = "an audio";
            break;
            case 273:
                contentName = "an images";
            break;
            case 274:
                contentName = "a video";
            break;
            case 275:
                contentName = "an http proxy";
            break;
            case 282:
                contentName = "a feed";
            break;
            case 286:
                contentName = "a billing service";
            break;
            case 288:
                contentName = "a traffic harmonizer";
            break;
            case 289:
                contentName = "a client reporting";
            break;
            case 291:
                contentName = "a policy mgmt";
            break;
            case 4096:
                contentName = "a custom start";
            break;
            case 512:
                contentName = "a test";
            break;
            default:
                contentName = "unknown(" + contentId + ")";
            break;
        }

        return contentName;
    }
    

	/**
	 * Create a loggable representation of the given command
	 * id as interpreted in context of the given content id.
	 *
	 * @param commandId command identifier
	 * @param contentId content identifier
	 */
	public static String commandIdToString(int commandId, int contentId) {
		String commandName = null;

		switch (contentId) {
		case 0:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 1:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				case 1:
					commandName = "Challenge";
				break;
				case 2:
					commandName = "Challenge response";
				break;
				case 4:
					commandName = "Register Diffie-Hellman";
				break;
				case 5:
					commandName = "Register Diffie-Hellman response";
				break;
				case 6:
					commandName = "Register predefined service";
				break;
				case 7:
					commandName = "Register predefined service response";
				break;
				case 8:
					commandName = "Registration invalid";
				break;
				case 9:
					commandName = "Register relay";
				break; 
				case 10:
					commandName = "Challenge invalid";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 2:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				case 1:						
					commandName = "Get available connectors";
				break;
				case 2:
					commandName = "Get available connectors response";
				break;
				case 3:
					commandName = "Look up service";
				break;
				case 4:
					commandName = "Look up service response";
				break;
				case 5:
					commandName = "Register connector";
				break;
				case 6:
					commandName = "Register connector response";
				break;
				case 7:
					commandName = "Add staged account";
				break;
				case 8:
					commandName = "Add staged account response";
				break;
				case 9:
					commandName = "Update account";
				break;
				case 10:
					commandName = "Update account response";
				break;
				case 11:
					commandName = "Delete account";
				break;
				case 12:
					commandName = "Delete account response";
				break;
				case 13:
					commandName = "Unregister connector";
				break;
				case 14:
					commandName = "Unregister connector response";
				break;
				case 15:
					commandName = "Send marketing mail";
				break;
				case 16:
					commandName = "Send marketing mail response";
				break;
				case 17:
					commandName = "Add Isp Server";
				break;
				case 18:
					commandName = "Add Isp Server Response";
				break;
                case 19:
                    commandName = "Delete staged account";
                break;
                case 20:
                    commandName = "Delete staged account response";
                break;
				case 21:
					commandName = "Update staged account";
				break;
				case 22:
					commandName = "Update staged account response";
				break;
				case 23:
					commandName = "Validate URL";
				break;
				case 24:
					commandName = "Validate URL Response";
				break;
				case 25:
					commandName = "Get connector subscription info";
				break;
				case 26:
					commandName = "Get connector subscription info response";
				break;
                case 33:
                    commandName = "Get client branding settings";
                break;
                case 34:
                    commandName = "Get client branding settings response";
                break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 3:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				case 1:
					commandName = "Register Diffie-Hellman";
				break;
				case 2:
					commandName = "Register Diffie-Hellman response";
				break;
				case 3:
					commandName = "Update profile";
				break;
				case 4:
					commandName = "Wipe device";
				break;
				case 7:
					commandName = "Update connector subscription";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 4:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				case 1:
					commandName = "Login";
				break;
				case 2:
					commandName = "Login status";
				break;
				case 3:
					commandName = "Logout";
				break;
				case 4:
					commandName = "Relogin required";
				break;
				case 5:
					commandName = "Fetch password request";
				break;
				case 6:
					commandName = "Fetch password response";
				break;				
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 5:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				case 1:
					commandName = "Get relay info";
				break;
				case 2:
					commandName = "Get relay info response";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 6:
		{
			switch (commandId) {
				case 1:
					commandName = "Get resource info";
				break;
				case 2:
					commandName = "Get resource info response";
				break;
				case 3:
					commandName = "Get resource data";
				break;
				case 4:
					commandName = "Get resource data response";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 7:
		{
			switch (commandId) {
				case 1:
					commandName = "Check update availability";
				break;
				case 2:
					commandName = "Check update availability response";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 8:
		{
			switch (commandId) {
				case 1:
					commandName = "Send system email";
				break;
				case 2:
					commandName = "Send system email response";
				break;
				case 3:
					commandName = "Send system SMS";
				break;
				case 4:
					commandName = "Send system SMS response";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 9:
		{
			switch (commandId) {
				case 1:
					commandName = "ISP Notification";
				break;
				case 2:
					commandName = "Schedule wipe device notification";
				break;
				case 3:
					commandName = "Removed Endpoint Cache";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 13:
		{
			switch (commandId) {
				case 1:
					commandName = "Power save mode entered";
				break;
				case 2:
					commandName = "Power save mode exited";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 255:
		{
			switch (commandId) {
				case 0:
					commandName = "General settings";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 291:
		{
			switch (commandId) {
				case 1:
					commandName = "data request";
				break;
				case 2:
					commandName = "server response";
				break;
				case 3:
					commandName = "update notification";
				break;
				case 6:
					commandName = "data";
				break;
				default:
					commandName = "unknown (" + commandId + ")";
			}
			// This break ends the outer switch, so content 291 does not run on into the content
			// 254 case.
			break;			
		}
		case 254:
		{
			switch (commandId) {
				case 1:
					commandName = "Download info";
				break;
				case 2:
					commandName = "Download info response";
				break;
				case 3:
					commandName = "Download info error";
				break;
				case 4:
					commandName = "Download chunk";
				break;
				case 5:
					commandName = "Download chunk response";
				break;
				case 6:
					commandName = "Download chunk error";
				break;
				case 7:
					commandName = "Download cancel";
				break;
				case 8:
					commandName = "Download cancel response";
				break;
				case 9:
					commandName = "Download cancel error";
				break;
				case 10:
					commandName = "Upload info";
				break;
				case 11:
					commandName = "Upload info response";
				break;
				case 12:
					commandName = "Upload info error";
				break;
				case 13:
					commandName = "Upload chunk";
				break;
				case 14:
					commandName = "Upload chunk response";
				break;
				case 15:
					commandName = "Upload chunk error";
				break;	
				case 16:
					commandName = "Upload cancel";
				break;
				case 17:
					commandName = "Upload cancel response";
				break;
				case 18:
					commandName = "Upload cancel error";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 256:
		{
			switch (commandId) {
				case 1:
					commandName = "Add";
				break;
				case 2:
					commandName = "Update";
				break;
				case 3:
					commandName = "Delete";
				break;
				case 4:
					commandName = "Item request";
				break;
				case 5:
					commandName = "Item response";
				break;
				case 6:
					commandName = "Prune";
				break;
				case 7:
					commandName = "Status";
				break;
				case 100:
					commandName = "search";
				break;
				case 0:
					commandName = "Unknown";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 257:
		case 258:
		{
			switch (commandId) {
				case 0:
					commandName = "None";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 282:
		{
			commandName = "Unknown (" + commandId + ")";
		}
		break;
		case 260:
		{
			switch (commandId) {
				case 0:
					commandName = "NF trigger";
				break;
				case 1:
					commandName = "NF user-message";
				break;
				case 2:
					commandName = "NF internal message";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 261:
		{
			switch (commandId) {
				case 0:
					commandName = "Basic query";
				break;
				case 1:
					commandName = "Details request";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";
			}
		}
		break;
		case 286:
		{
			switch (commandId) {
				case 1:
					commandName = "Display AOC";
				break;
				case 2:
					commandName = "Display AOC response";
				break;
				default:
					commandName = "Unknow (" + commandId + ")";	
			}
		}
		break;
		case 288:
		{
			switch (commandId) {
				case 1001:
					commandName = "start polling";
				break;
				case 1002:
					commandName = "stop polling";
				break;
				case 1003:
					commandName = "invalidate cache";
				break;
				case 1004:
					commandName = "get cached response";
				break;
				case 1005:
					commandName = "stop caching response";
				break;
				case 1006:
					commandName = "mixed list response";
				break;
				case 1007:
					commandName = "set clumping";
				break;
				case 1008:
					commandName = "flush clumping";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";	
			}
		}
		break;
		case 289:
		{
			switch (commandId) {
				case 1:
				case 2:
					commandName = "Dump transactions";
				break;
				default:
					commandName = "Unknown (" + commandId + ")";	
			}
		}
		break;
		// Content ids 512 and 4096 share the default table, in which only command 0 has a name.
		case 512:
		case 4096:
		default:
			switch (commandId) {
			case 0:
				commandName = "None";
			break;
			default:
				commandName = "Unknown (" + commandId + ")";	
			}
		}

		return (commandName);
	}

	/**
	 * Create a second loggable representation of the given
	 * command id as interpreted in context of the given content id.
	 *
	 * @param commandId command identifier
	 * @param contentId content identifier
	 */
    public static String commandIdToString2(int commandId, int contentId) {
        String commandName = null;

        switch (contentId) {
            case 0:
            {
                switch (commandId) {
                    case 0:
                        commandName = "message";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 1:
            {
                switch (commandId) {
                    case 0:
                        commandName = "message";
                    break;
                    case 1:
                        commandName = "challenge";
                    break;
                    case 2:
                        commandName = "challenge response";
                    break;
                    case 4:
                        commandName = "register Diffie-Hellman";
                    break;
                    case 5:
                        commandName = "register Diffie-Hellman response";
                    break;
                    case 6:
                        commandName = "register predefined service";
                    break;
                    case 7:
                        commandName = "register predefined service response";
                    break;
                    case 8:
                        commandName = "registration invalid";
                    break;
                    case 9:
                        commandName = "register relay";
                    break;
                    case 10:
                        commandName = "challenge invalid";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 2:
            {
                switch (commandId) {
                    case 0:
                        commandName = "None";
                    break;
                    case 1:
                        commandName = "get available connectors";
                    break;
                    case 2:
                        commandName = "get available connectors response";
                    break;
                    case 3:
                        commandName = "look up service";
                    break;
                    case 4:
                        commandName = "look up service response";
                    break;
                    case 5:
                        commandName = "register connector";
                    break;
                    case 6:
                        commandName = "register connector response";
                    break;
                    case 7:
                        commandName = "add staged account";
                    break;
                    case 8:
                        commandName = "add staged account response";
                    break;
                    case 9:
                        commandName = "update account";
                    break;
                    case 10:
                        commandName = "update account response";
                    break;
                    case 11:
                        commandName = "delete account";
                    break;
                    case 12:
                        commandName = "delete account response";
                    break;
                    case 13:
                        commandName = "unregister connector";
                    break;
                    case 14:
                        commandName = "unregister connector response";
                    break;
                    case 15:
                        commandName = "send marketing mail";
                    break;
                    case 16:
                        commandName = "send marketing mail response";
                    break;
                    case 17:
                        commandName = "add ISP Server";
                    break;
                    case 18:
                        commandName = "add ISP Server response";
                    break;
                    case 19:
                        commandName = "delete staged account";
                    break;
                    case 20:
                        commandName = "delete staged account response";
                    break;
                    case 21:
                        // Example: content 284 with command 4 has no name in its own table, so
                        // commandName stays null and the case falls through to the 292 table,
                        // giving "Stop Polling Response"; command 7 matches neither and ends as
                        // "Unknown (7)".
                        commandName = "update staged account";
                    break;
                    case 22:
                        commandName = "update staged account response";
                    break;
                    case 23:
                        commandName = "validate URL";
                    break;
                    case 24:
                        commandName = "validate URL Response";
                    break;
                    case 33:
                        commandName = "Get client branding settings";
                    break;
                    case 34:
                        commandName = "Get client branding settings response";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 3:
            {
                switch (commandId) {
                    case 0:
                        commandName = "unknown";
                    break;
                    case 1:
                        commandName = "register Diffie-Hellman";
                    break;
                    case 2:
                        commandName = "register Diffie-Hellman response";
                    break;
                    case 3:
                        commandName = "update profile";
                    break;
                    case 4:
                        commandName = "wipe device";
                    break;
                    case 7:
                        commandName = "update connector subscription";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 4:
            {
                switch (commandId) {
                    case 0:
                        commandName = "none";
                    break;
                    case 1:
                        commandName = "login";
                    break;
                    case 2:
                        commandName = "login status";
                    break;
                    case 3:
                        commandName = "logout";
                    break;
                    case 4:
                        commandName = "relogin required";
                    break;
                    case 5:
                        commandName = "fetch password request";
                    break;
                    case 6:
                        commandName = "fetch password response";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 5:
            {
                switch (commandId) {
                    case 0:
                        commandName = "None";
                    break;
                    case 1:
                        commandName = "get relay info";
                    break;
                    case 2:
                        commandName = "get relay info response";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 6:
            {
                switch (commandId) {
                    case 1:
                        commandName = "get resource info";
                    break;
                    case 2:
                        commandName = "get resource info response";
                    break;
                    case 3:
                        commandName = "get resource data";
                    break;
                    case 4:
                        commandName = "get resource data response";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 7:
            {
                switch (commandId) {
                    case 1:
                        commandName = "check update availability";
                    break;
                    case 2:
                        commandName = "check update availability response";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 8:
            {
                switch (commandId) {
                    case 1:
                        commandName = "send system email";
                    break;
                    case 2:
                        commandName = "send system email response";
                    break;
                    case 3:
                        commandName = "send system SMS";
                    break;
                    case 4:
                        commandName = "send system SMS response";
                    break;
                default:
                    commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 9:
            {
                switch (commandId) {
                    case 1:
                        commandName = "ISP Notification";
                    break;
                    case 3:
                        commandName = "Remove Endpoint Cache";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 13:
            {
                switch (commandId) {
                    case 1:
                        commandName = "power save mode entered";
                    break;
                    case 2:
                        commandName = "power save mode exited";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 255:
            {
                switch (commandId) {
                    case 0:
                        commandName = "general settings";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 291:
            {
                switch (commandId) {
                    case 1:
                        commandName = "data request";
                    break;
                    case 2:
                        commandName = "server response";
                    break;
                    case 3:
                        commandName = "update notification";
                    break;
                    case 6:
                        commandName = "data";
                    break;
                    default:
                        commandName = "unknown (" + commandId + ")";
                }
                break;
            }
            case 254:
            {
                switch (commandId) {
                    case 1:
                        commandName = "download info";
                    break;
                    case 2:
                        commandName = "download info response";
                    break;
                    case 3:
                        commandName = "download info error";
                    break;
                    case 4:
                        commandName = "download chunk";
                    break;
                    case 5:
                        commandName = "download chunk response";
                    break;
                    case 6:
                        commandName = "download chunk error";
                    break;
                    case 7:
                        commandName = "download cancel";
                    break;
                    case 8:
                        commandName = "download cancel response";
                    break;
                    case 9:
                        commandName = "download cancel error";
                    break;
                    case 10:
                        commandName = "upload info";
                    break;
                    case 11:
                        commandName = "upload info response";
                    break;
                    case 12:
                        commandName = "upload info error";
                    break;
                    case 13:
                        commandName = "upload chunk";
                    break;
                    case 14:
                        commandName = "upload chunk response";
                    break;
                    case 15:
                        commandName = "upload chunk error";
                    break;
                    case 16:
                        commandName = "upload cancel";
                    break;
                    case 17:
                        commandName = "upload cancel response";
                    break;
                    case 18:
                        commandName = "upload cancel error";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 256:
            case 257:
            case 258:
            case 259:
            case 281:
            {
                switch (commandId) {
                    case 0:
                        commandName = "unknown";
                    break;
                    case 1:
                        commandName = "get updates";
                    break;
                    case 2:
                        commandName = "updates";
                    break;
                    case 3:
                        commandName = "start full item refresh";
                    break;
                    case 4:
                        commandName = "full item refresh";
                    break;
                    case 5:
                        commandName = "results";
                    break;
                    case 6:
                        commandName = "get item data";
                    break;
                    case 7:
                        commandName = "item data";
                    break;
                    case 8:
                        commandName = "check for updates";
                    break;
                    case 9:
                        commandName = "get inconsistent items";
                    break;
                    case 10:
                        commandName = "inconsistent items";
                    break;
                    case 11:
                        commandName = "purge folder";
                    break;
                    case 100:
                        commandName = "search";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 260:
            {
                switch (commandId) {
                    case 0:
                        commandName = "NF trigger";
                    break;
                    case 1:
                        commandName = "NF user-message";
                    break;
                    case 2:
                        commandName = "NF internal message";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 261:
            {
                switch (commandId) {
                    case 0:
                        commandName = "Basic query";
                    break;
                    case 1:
                        commandName = "Details request";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 282:
            {
                switch (commandId) {
                    case 0:
                        commandName = "None";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 283:
            {
                switch (commandId) {
                    case 1:
                        commandName = "State Reset Notification";
                    break;
                    case 8:
                        commandName = "Operation Mode Change Request";
                    break;
                    case 9:
                        commandName = "Operation Mode Change Response";
                    break;
                    case 10:
                        commandName = "Gateway Status Notification";
                    break;
                    case 11:
                        commandName = "Presence Update Request";
                    break;
                    case 12:
                        commandName = "Presence Update Response";
                    break;
                    case 13:
                        commandName = "Instant Message Request";
                    break;
                    case 14:
                        commandName = "Instant Message Response";
                    break;
                    case 15:
                        commandName = "Roster Update Request";
                    break;
                    case 16:
                        commandName = "Roster Update Response";
                    break;
                    case 17:
                        commandName = "Avatar Data Request";
                    break;
                    case 18:
                        commandName = "Avatar Data Response";
                    break;
                    case 19:
                        commandName = "Personal Info Update Request";
                    break;
                    case 20:
                        commandName = "Personal Info Update Response";
                    break;
                    case 21:
                        commandName = "File Transfer Invite Request";
                    break;
                    case 22:
                        commandName = "File Transfer Invite Response";
                    break;
                    case 23:
                        commandName = "File Transfer Invite Reply Request";
                    break;
                    case 24:
                        commandName = "File Transfer Invite Reply Response";
                    break;
                    case 25:
                        commandName = "File Transfer Cancel Request";
                    break;
                    case 26:
                        commandName = "File Transfer Cancel Response";
                    break;
                    case 27:
                        commandName = "File Transfer Inband Data Request";
                    break;
                    case 28:
                        commandName = "File Transfer Inband Data Response";
                    break;
                    case 29:
                        commandName = "File Transfer Status Notification";
                    break;
                    case 30:
                        commandName = "Ping Subscribe Network Change Request";
                    break;
                    case 31:
                        commandName = "Ping Subscribe Network Change Response";
                    break;
                    case 32:
                        commandName = "MUC Exit Room Request";
                    break;
                    case 33:
                        commandName = "MUC Exit Room Response";
                    break;
                    case 34:
                        commandName = "MUC Invite Request";
                    break;
                    case 35:
                        commandName = "MUC Invite Response";
                    break;
                    case 36:
                        commandName = "MUC Invite Reply Request";
                    break;
                    case 37:
                        commandName = "MUC Invite Reply Response";
                    break;
                    case 38:
                        commandName = "MUC Presence Update Request";
                    break;
                    case 39:
                        commandName = "MUC Presence Update Response";
                    break;
                    case 40:
                        commandName = "MUC Error Notification Request";
                    break;
                    case 41:
                        commandName = "MUC Error Notification Response";
                    break;
                    case 42:
                        commandName = "Ping User Profile Update Request";
                    break;
                    case 43:
                        commandName = "Ping User Profile Update Response";
                    break;
                    case 44:
                        commandName = "Ping User Profile Get Request";
                    break;
                    case 45:
                        commandName = "Ping User Profile Get Response";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 286:
            {
                switch (commandId) {
                case 1:
                    commandName = "display aoc";
                break;
                case 2:
                    commandName = "display aoc response";
                break;
                default:
                    commandName = "Unknow (" + commandId + ")";    
                }
            }
            break;
            case 288:
            {
                switch (commandId) {
                case 1001:
                    commandName = "start polling";
                break;
                case 1002:
                    commandName = "stop polling";
                break;
                case 1003:
                    commandName = "invalidate cache";
                break;
                case 1004:
                    commandName = "get cached response";
                break;
                case 1005:
                    commandName = "stop caching response";
                break;
                case 1006:
                    commandName = "mixed list response";
                break;
                case 1007:
                    commandName = "set clumping";
                break;
                case 1008:
                    commandName = "flush clumping";
                break;
                default:
                    commandName = "Unknown (" + commandId + ")";    
                }
            }
            break;
 
            case 289:
            {
                switch (commandId) {
                case 1:
                    commandName = "dump transactions request";
                break;
                case 2:
                    commandName = "dump transactions response";
                break;
                default:
                    commandName = "Unknown (" + commandId + ")";    
                }
            }
            break;
            case 512:
            case 4096:
            {
                switch (commandId) {
                    case 0:
                        commandName = "unknown";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
            break;
            case 284:
            {
                switch (commandId) {
                case 1:
                    commandName = "Ping Register";
                break;
                case 2:
                    commandName = "Ping Unregister";
                break;
                case 3:
                    commandName = "Ping Message";
                break;
                default:
                    break;
                }
                if (commandName != null)
                    break;
            }
            // unmatched ping commands fall through to the polling commands
            case 292:
            {
                switch (commandId) {
                case 1:
                    commandName = "Start Polling";
                break;
                case 2:
                    commandName = "Start Polling Response";
                break;
                case 3:
                    commandName = "Stop Polling";
                break;
                case 4:
                    commandName = "Stop Polling Response";
                break;
                case 5:
                    commandName = "Sync Notification";
                break;
                default:
                    break;
                }
                if (commandName != null)
                    break;
            }
            // unmatched polling commands fall through to the generic names
            default:
            {
                switch (commandId) {
                    case 0:
                        commandName = "unknown";
                    break;
                    default:
                        commandName = "Unknown (" + commandId + ")";
                }
            }
        }

        return (commandName);
    }

    /**
     * Create a loggable representation of the given content id.
     *
     * @param contentId content identifier
     */
    public static String contentIdToString(short contentId) {
        String contentName = null;

		switch (contentId) {
		case 0:
			contentName = "None";
			break;
		case 1:
			contentName = "Unauthenticated";
			break;
		case 2:
			contentName = "Directory service";
			break;
		case 3:
			contentName = "Provision";
			break;
		case 4:
			contentName = "Authenticate";
			break;
		case 5:
			contentName = "Monitor service";
			break;
		case 6:
			contentName = "Resource service";
			break;
		case 7:
			contentName = "Upgrade service";
			break;
		case 8:
			contentName = "System email service";
			break;
		case 9:
			contentName = "Connector";
			break;
		case 10:
			contentName = "Admin service";
			break;
		case 11:
			contentName = "Diagnostics service";
			break;
		case 12:
			contentName = "Statistics service";
			break;
		case 13:
			contentName = "Notification channel";
			break;
		case 254:
			contentName = "Data transfer";
			break;
		case 127:
			contentName = "Stream control";
			break;
		case 255:
			contentName = "Account settings";
			break;
		case 256:
			contentName = "Mail";
			break;
		case 257:
			contentName = "Calendar";
			break;
		case 258:
			contentName = "Contacts";
			break;
		case 259:
			contentName = "Tasks";
			break;
		case 260:
			contentName = "Trigger";
			break; 
		case 261:
			contentName = "Search";
			break;
		case 262:
			contentName = "Noc";
			break;
		case 272:
			contentName = "Audio";
			break;
		case 273:
			contentName = "Images";
			break;
		case 274:
			contentName = "Video";
			break;
		case 275:
			contentName = "HTTP proxy";
			break;
		case 276:
			contentName = "SMS";
			break;
		case 277:
			contentName = "Tunneling";
		    break;
		case 278:
			contentName = "Local contacts";
			break;
		case 279:
			contentName = "Recent contacts";
			break;
		case 280:
			contentName = "Socks proxy";
			break;
		case 281:
			contentName = "Voicemail";
			break;
		case 282:
			contentName = "Feed";
			break;
		case 283:
			contentName = "Instant Messaging";
			break;
		case 284:
			contentName = "Ping";
			break;
		case 286:
			contentName = "Billing service";
			break;
		case 288:
			contentName = "Traffic harmonizer";
			break;
		case 289:
			contentName = "CRCS";
			break;
		case 291:
			contentName = "Profile policy management";
			break;
        case 292:
            contentName = "Intelligent Activesync";
            break;
		case 4096:
			contentName = "Custom start";
			break;
		case 8191:
			contentName = "Custom end";
			break;
		case 512:
			contentName = "Test";
			break;
		default:
			contentName = "Unknown";
			break;
		}

		return contentName;
	}
	
    /**
     * Create a loggable representation of a second contents
     * denomination for the given content id.
     *
     * @param contentId content identifier
     */
    public static String contentIdToString2(short contentId) {
        String contentName = null;

		switch (contentId) {
		case 0:
			contentName = "none";
			break;
		case 1:
			contentName = "an unauthenticated";
			break;
		case 2:
			contentName = "a directory service";
			break;
		case 3:
			contentName = "a provisioning";
			break;
		case 4:
			contentName = "an authenticate";
			break;
		case 5:
			contentName = "a monitor service";
			break;
		case 6:
			contentName = "a resource service";
			break;
		case 7:
			contentName = "an upgrade service";
			break;
		case 8:
			contentName = "a system email service";
			break;
		case 9:
			contentName = "a connector";
			break;
		case 10:
			contentName = "an administrator service";
			break;
		case 11:
			contentName = "a diagnostics service";
			break;
		case 12:
			contentName = "a statistics service";
			break;
		case 127:
			contentName = "a stream control";
			break;
		case 254:
			contentName = "a data transfer";
			break;
		case 255:
			contentName = "an account settings";
			break;
		case 256:
			contentName = "a mail";
			break;
		case 257:
			contentName = "a calendar";
			break;
		case 258:
			contentName = "a contacts";
			break;
		case 260:
			contentName = "a trigger";
			break; 
		case 261:
			contentName = "a search";
			break;
		case 262:
			contentName = "a noc";
			break;
		case 272:
			contentName = "an audio";
			break;
		case 273:
			contentName = "an images";
			break;
		case 274:
			contentName = "a video";
			break;
		case 275:
			contentName = "an http proxy";
			break;
		case 281:
			contentName = "a voicemail";
			break;
		case 282:
			contentName = "a feed";
			break;
		case 283:
			contentName = "an instant messaging";
			break;
		case 284:
			contentName = "a ping messaging";
			break;
		case 286:
			contentName = "a billing service";
			break;
		case 288:
			contentName = "a traffic harmonizer";
			break;
		case 289:
			contentName = "a client reporting";
			break;
		case 291:
			contentName = "a policy mgmt";
			break;
        case 292:
            contentName = "an intelligent activesync";
            break;
		case 4096:
			contentName = "a custom start";
			break;
		case 512:
			contentName = "a test";
			break;
		default:
			contentName = "unknown";
			break;
		}

		return contentName;
	}
	/**
	 * Short names for nack reason codes, including the codes this class sends: 1, 19, 24, 26, 32,
	 * 48, 49, 50 and 64.
	 */
	public static String nackReasonCodeToString(short nackReasonCode) {
        String reasonString = null;

		switch (nackReasonCode) {
		case -1:
			reasonString = "Application packet error";
			break;
		case 0:
			reasonString = "Unsupported protocol version";
			break;
		case 1:
			reasonString = "Invalid operation type code";
			break;
		case 17:
			reasonString = "Invalid source";
			break;
		case 18:
			reasonString = "Invalid destination";
			break;
		case 16:
			reasonString = "Destination host not connected";
			break;
		case 20:
			reasonString = "Receive buffer full";
			break;
		case 19:
			reasonString = "No route to destination";
			break;
		case 21:
			reasonString = "Network congestion";
			break;
		case 22:
			reasonString = "Packet too large";
			break;
		case 23:
			reasonString = "Destination unavailable";
			break;
		case 24:
			reasonString = "Content handler unavailable";
			break;
		case 25:
			reasonString = "Relogin required";
			break;
		case 70:
			reasonString = "Server busy";
			break;
		case 71:
			reasonString = "Silent relogin required";
			break;
		case 26:
			reasonString = "Unknown endpoint";
			break;
		case 32:
			reasonString = "Fragment reassembly unsupported";
			break;
		case 33:
			reasonString = "Fragment timeout";
			break;
		case 34:
			reasonString = "Insufficient memory for reassembly";
			break;
		case 35:
			reasonString = "Invalid fragment offset";
			break;
		case 48:
			reasonString = "Unsupported coded in chain";
			break;
		case 49:
			reasonString = "Codec processing error";
			break;
		case 50:
			reasonString = "Invalid codec descriptor";
			break;
		case 64:
			reasonString = "Packet out of order";
			break;
		case 65:
			reasonString = "Packet max size reached";
			break;
		default:
			reasonString = "Unknown error";
			break;
		}
		
		return reasonString;
	}

	/**
	 * Sentence form of the reason codes, used in the log line for nacks; it also knows 27 and 28,
	 * and its default case includes the number.
	 */
	public static String nackReasonCodeToString2(short nackReasonCode)
	{
		String reasonString = null;

		switch (nackReasonCode) {
		case -1:
			reasonString = "Application packet error occurred";
			break;
		case 0:
			reasonString = "The packet had an unsupported protocol version";		
			break;
		case 1:
			reasonString = "The packet had an invalid operation type code";		
			break;
		case 17:
			reasonString = "The source address was invalid";		
			break;
		case 18:
			reasonString = "The destination address was invalid";		
			break;
		case 16:
			reasonString = "The destination host is not connected";	
			break;
		case 20:
			reasonString = "The receive buffer is full";
			break;
		case 19:
			reasonString = "No route could be traced to packet's destination";
			break;
		case 21:
			reasonString = "Network congestion was detected";
			break;
		case 22:
			reasonString = "The packet was too large";
			break;
		case 23:
			reasonString = "The route to destination is unavailable";
			break;
		case 24:
			reasonString = "The content handler is unavailable";
			break;
		case 25:
			reasonString = "Account relogin is required before the account can receive messages";
			break;
		case 26:
			reasonString = "The end point is unknown";
			break;
		case 27:
			reasonString = "Paused";
			break;
        case 28:
            reasonString = "Unsupported command";
            break;
		case 32:
			reasonString = "Fragment reassembly is unsupported.";
			break;
		case 33:
			reasonString = "Fragment timeout occurred";
			break;
		case 34:
			reasonString = "There was insufficient memory for reassembly";
			break;
		case 35:
			reasonString = "Invalid fragment offset was found";
			break;
		case 48:
			reasonString = "Unsupported codec was found in packet's codec chain";
			break;
		case 49:
			reasonString = "A codec processing error occurred";
			break;
		case 50:
			reasonString = "Invalid codec descriptor was encountered";
			break;
		case 64:
			reasonString = "The was received out of order";
			break;
		case 65:
			reasonString = "Packet maximum size was reached";
			break;

		case 70:
			reasonString = "Server busy";
			break;

		case 71:
			reasonString = "Silent relogin required";
			break;
		default:
			reasonString = "An unknown error occurred (" + nackReasonCode + ")";
			break;
		}

		return reasonString;	
	}

	/**
	 * Builds the single info log line written for each sent or received packet: direction, kind,
	 * addresses with packet id, size, priority and encryption, nack reason, ack request, observer
	 * and relay id hint. Example start for a sent data packet with content 256 and command 1:
	 * "---> Sending a mail get updates [".
	 */
	public static String transportMessageToString(boolean sending,
			PacketHeader header, short contentId, short commandId,
			ResponseListener deliveryObserver, Object token,
			boolean disableEncryption, byte priority, short flags,
			short packetId, short reasonCode)
	{
		StringBuffer s = new StringBuffer();
		
		byte opCode = header.getOpcode();
		
		if (sending)
			s.append("---> Sending ");
		else
			s.append("<--- Received ");
		
		switch (opCode)
		{
		case 0: // data
			break;
		case 1: // ack
		case 3: // ping
		case 4: // partial ack
			s.append(header.getOpcodeName());
			s.append(" ");
			break;
		case 2: // nack
		case 5: // status
			s.append(header.getOpcodeName());
			s.append(" message ");
			break;
		default:
			s.append(" ");
			break;
		}

		// Data packets are named by content and command; "request" or "response" is added only
		// when the command name does not already contain the word.
		if (opCode == 0) {
			if (contentId != 0) {
				s.append(contentIdToString2(contentId));
				s.append(" ");
				s.append(commandIdToString2(commandId, contentId));
				s.append(" ");
			}
			else {
				s.append("a data message ");
			}
			if ((flags & 0x10) != 0) {
				if (s.toString().indexOf("request") == -1)
					s.append("request ");
			}
			if ((flags & 0x20) != 0) {
				if (s.toString().indexOf("response") == -1)
					s.append("response ");
			}			
		}
		
		TransportAddress destinationAddress =
			header.getDestinationAddress();
		TransportAddress sourceAddress = header.getSourceAddress();
		// For ack, nack and partial ack the bracket shows destination before source, the reverse
		// of the order used for every other opcode.
		if (opCode == 1 ||
			opCode == 2 ||
			opCode == 4) {
			s.append("[");
			s.append(Integer.toHexString(destinationAddress.getBrand()));
			s.append("-");
			s.append(Integer.toHexString(destinationAddress.getDeviceId()));
			s.append("-");
			s.append(Integer.toHexString(destinationAddress.getCode()));
			s.append("->");
			s.append(Integer.toHexString(sourceAddress.getBrand()));
			s.append("-");
			s.append(Integer.toHexString(sourceAddress.getDeviceId()));
			s.append("-");
			s.append(Integer.toHexString(sourceAddress.getCode()));
			s.append(":");
			s.append(packetId);
			s.append("] ");
			
		}
		else {
			s.append("[");
			s.append(Integer.toHexString(sourceAddress.getBrand()));
			s.append("-");
			s.append(Integer.toHexString(sourceAddress.getDeviceId()));
			s.append("-");
			s.append(Integer.toHexString(sourceAddress.getCode()));
			s.append("->");
			s.append(Integer.toHexString(destinationAddress.getBrand()));
			s.append("-");
			s.append(Integer.toHexString(destinationAddress.getDeviceId()));
			s.append("-");
			s.append(Integer.toHexString(destinationAddress.getCode()));
			s.append(":");
			s.append(packetId);
			s.append("] ");
			
		}
		
		if (sending == false &&
			(opCode == 1 ||
			 opCode == 2)) {
			
			s.append("of (total) ");
			s.append(header.getPacketSize());
			s.append(" bytes ");
		}
		else {
			s.append("of ");
			s.append(header.getPacketSize());
			s.append(" bytes ");
		}
		if (opCode == 1 ||
			opCode == 2) {
			s.append("for packet id ");
			s.append(packetId&0xffff);
			s.append(" ");
		}
		if (sending)
		{
			s.append("to endpoint ");
			s.append(Integer.toHexString(destinationAddress.getBrand()));
			s.append("-");
			s.append(Integer.toHexString(destinationAddress.getDeviceId()));
			s.append("-");
			s.append(Integer.toHexString(destinationAddress.getCode()));
		}
		else
		{
			s.append("from endpoint ");
			s.append(Integer.toHexString(sourceAddress.getBrand()));
			s.append("-");
			s.append(Integer.toHexString(sourceAddress.getDeviceId()));
			s.append("-");
			s.append(Integer.toHexString(sourceAddress.getCode()));
		}
		s.append(" ");
		
		boolean detailsAdded = false;
		
		// Priority 1, the default, adds nothing to the line.
		if (priority == 0) {
			s.append("with low priority ");
			detailsAdded = true;
		}
			
		if (priority == 2) {
			s.append("with high priority ");
			detailsAdded = true;
		}
		
		if (disableEncryption) {
			if (detailsAdded)
				s.append("and ");
			s.append("without encryption ");
		}
		
		if (opCode == 2) {
			// A trailing space is cut before each ". " so the sentences join without a double
			// space.
			if (s.charAt(s.length() -1) == ' ') {
				s.delete(s.length() - 1, s.length());
			}
			s.append(". ");
			s.append(nackReasonCodeToString2(reasonCode));
		}
		
		if (opCode == 5)
		{
			if ((flags & 1) != 0) {
				if (s.charAt(s.length() -1) == ' ') {
					s.deleteCharAt(s.length() - 1);
				}
				s.append(". The message is requesting acknowledgement ");
			}
		}
		
		if (opCode == 0) {
			if ((flags & 1) != 0) {
				s.append(". The message is requesting acknowledgement ");
			}
		}
		
		if (deliveryObserver != null) {
			if (s.charAt(s.length() -1) == ' ') {
				s.deleteCharAt(s.length() - 1);
			}
			s.append(". A delivery observer is observing this message (token");
			s.append(token != null ? token.toString() : "null");
			s.append(") ");
		}
			
		if (s.charAt(s.length() -1) == ' ') {
			s.deleteCharAt(s.length() - 1);
		}
		s.append(". The message has a relay id hint ");
		s.append(header.getRelayIdHint()&0xff);		
		
		return s.toString();		
	}
	
	/**
	 * Multi-line dump of the status flag bits, using the same bit meanings that processStatus
	 * reads.
	 */
	private String logStatusPacket(int packetId, short flags) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("processed STATUS packet id [")
				.append(packetId&0xffff).append("]\n");
		sb.append("Ack Requested: ");
		if ((flags & 1) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nPacket List: ");
		if ((flags & 2) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nResponse Requested: ");
		if ((flags & 4) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nResponse: ");
		if ((flags & 8) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nData Available: ");
		if ((flags & 0x10) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nPause: ");
		if ((flags & 0x20) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Multi-line dump of the ping flag bits: 1 response, 2 record route, 4 trigger.
	 */
	private String logPingPacket(int packetId, short flags) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("processed PING packet id [").append(packetId&0xffff)
				.append("]\n");
		sb.append("Response: ");
		if ((flags & 1) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nRecord Packet Route: ");
		if ((flags & 2) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nEnable Trigger: ");
		if ((flags & 4) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Two-line summary of an ack-style packet with its entry count.
	 */
	private String logAckPacket(int numOfAcks, String packetName) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("processing ").append(packetName).append(" packet\n");
		sb.append("Number of ").append(packetName).append("'s: ").append(numOfAcks);
		
		return sb.toString();
		
	}
	
	
	/**
	 * Multi-line dump of data flags as they are after processData's shift: 1 ack, 2 fragment, 4
	 * don't fragment, 8 ordered, 0x10 request, 0x20 response, 0x40 trigger.
	 */
	private String logDataPacket(int packetId, short flags) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("processed DATA packet id [").append(packetId&0xffff)
				.append("]\n");
		sb.append("Ack Requested: ");
		if ((flags & 1) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nContains Fragment: ");
		if ((flags & 2) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nDon't Fragment: ");
		if ((flags & 4) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nOrdered: ");
		if ((flags & 8) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nRequest: ");
		if ((flags & 0x10) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nResponse: ");
		if ((flags & 0x20) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		sb.append("\nEnable Trigger: ");
		if ((flags & 0x40) != 0) {
			sb.append("ON");
		}
		else {
			sb.append("OFF");
		}
		
		return sb.toString();
	}

	// ------------------------------------------------------------------------
	// Abstract methods

	public abstract InputStream wrapInputStream(short codecId,
			byte[] key, InputStream inputStream);

	/**
	 * Subclasses return a stream that applies the codec (32, 64, 96 or 97) with the given key on
	 * top of the given stream. A null return makes doSend fail with Z7_E_CODEC_CREATION_FAILURE,
	 * and a null from wrapInputStream makes processPayload nack with reason 49 when the sender
	 * waits for an answer.
	 */
	public abstract OutputStream wrapOutputStream(short codecId,
			byte[] key, OutputStream outputStream);
	
	// ------------------------------------------------------------------------
	// Health Monitoring
	
	public static long getPackageDroppedCount ()
	{
		// Failed data writes since start or since the last reset, summed over all instances.
		return packageDroppedCount;
	}
	
	public static void resetPackageDroppedCount ()
	{
		// Sets the shared counter back to 0 for every instance at once.
		packageDroppedCount = 0;
	}
	
}
