/*
 * Routes sync packets that arrive from the transport to the right account, reached through three
 * entry points that differ only in the call type they pass: 1 for data, 2 for requests, 3 for
 * responses. Before routing, a packet is acknowledged negatively and dropped in three cases: when
 * the upgrade configuration reports type 0 and the packet is not a response, when the account is
 * not connected, or when the account's service for that content id is paused. Responses are first
 * offered to the account's data store. Otherwise the packet goes to the account's sync handler:
 * the stream is copied into a byte array and handed to the task executor. An unknown account or a
 * missing handler yields Z7_E_FAIL.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SDSyncContentHandler implements Z7TransportContentHandler {

	public final static String TAG = "SDSyncContentHandler";

	private final ConnectionContext m_context;
	private final SystemDataCache m_cache;
	/**
	 * Taken from the context at construction; the quiet-mode and paused-service drop paths
	 * acknowledge through it.
	 */
	private Z7TransportMultiplexer m_transport;

	public SDSyncContentHandler(ConnectionContext context, SystemDataCache cache) {
		super();
		m_context = context;
		m_cache = cache;
		m_transport = m_context.getTransport();
	}

	public Z7Result processSyncData(Object token, Z7TransportPacketHeader header, short contentId, short commandId, InputStream contentStream, int callType) {

		Z7Logger.d(TAG, "SDSyncContentHandler received " + Z7TransportMultiplexer.contentIdToString(contentId)
				+ ", commandId: " + commandId + " from " + header.getSourceAddress() + " callType:" + callType);

		// The destination's instance id serves both as the account lookup key and as the first
		// argument of every acknowledgement sent here.
		byte accountId = header.getDestinationAddress().getInstanceId();

		// If a forced upgrade is available, do not process sync data unless
		// it's a response to a command.
		if ((callType != 3)
				&& (m_context.getUpgradeConfiguration().getLatestUpgradeType() == 0)) {
			Z7Logger.w(TAG, "Dropping received sync data because forced upgrade is available");

			// Negative acknowledgement with code 16. If the send fails, checkResultForReset
			// schedules a disconnect.
			Z7Result result = m_context.getTransport().acknowledge(accountId, header.getSourceAddress(), token, false,
					(byte) 16);

			checkResultForReset(result);

			return Z7Result.Z7_OK; // Silently dropping received data
		}

		Z7Account currAcct = m_cache.getAccountById(accountId);

		// An unknown account fails without sending any acknowledgement, unlike the drop paths.
		if (currAcct == null) {
			Z7Logger.e(TAG, "The account doesn't exist for this ID! " + (int) accountId + " - returning Z7_E_FAIL");

			return Z7Result.Z7_E_FAIL;
		}


		// A disconnected account gets the same negative code 16 as the forced-upgrade case.
		if (!currAcct.getEndpointState().isConnected()) {
			Z7Logger.i(TAG, "Dropping the sync data because the account is in quiet mode.");
			
			Z7Result result = m_transport.acknowledge(accountId, header.getSourceAddress(), token, false,
					(byte) 16);
			checkResultForReset(result);

			return Z7Result.Z7_OK; // Silently dropping received data
		}

		Z7Logger.v(TAG, "Account " + currAcct.m_name + " got data with contentId "
				+ AbstractZ7TransportMultiplexer.contentIdToString(contentId));

		// First of all, try and find who was expecting this response
		if (callType == 3) {

			// Only feed-scope accounts hand responses to their data store. Any result other than
			// Z7_S_NOTHING_TO_DO ends handling. That result, or a missing store, falls through to
			// handler routing.
			if (currAcct.isFeedScope()) {
				Z7ClientSyncDataStore ds = currAcct.getCache().getDataStore(contentId);
				if (ds != null) {
					Z7Result r = ds.processCommandResponse(commandId, contentStream);
					if (r != Z7Result.Z7_S_NOTHING_TO_DO) {
						return r;
					}
				}
			}
		}

		// As no one was expecting this packet, just act on it according to
		// contentID
		SDSyncContentHandlerImpl accountSyncContentHandler = (SDSyncContentHandlerImpl) currAcct
				.getSyncContentHandler(contentId);

		// A handler is created on demand only for content id 256 on email-scope accounts. Any
		// other content id with no handler fails below.
		if (accountSyncContentHandler == null && (contentId == 256)
				&& currAcct.isEmailScope()) {
			Z7Logger.w(TAG, "Mail sync handler is not initalized! initializing...");
			accountSyncContentHandler = currAcct.initDataStoreAndSyncHandler(contentId);
		}

		if (accountSyncContentHandler == null) {
			Z7Logger.e(TAG, "SYNC processSyncData() FAILED, accountSyncHandler is for "
					+ Z7TransportMultiplexer.contentIdToString(contentId) + " NULL. Returning Z7_E_FAIL");

			return Z7Result.Z7_E_FAIL;
		}

		if (!currAcct.isServicePaused(contentId)) {

			// The initial capacity is twice the packet data size, so a 1000-byte packet starts
			// with a 2000-byte buffer that grows as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(header.getPacketDataSize() * 2);
			int bytesRead;
			byte[] buffer = new byte[8000];
			try {
				do {
					bytesRead = contentStream.read(buffer, 0, buffer.length);
					if (bytesRead > 0) {
						baos.write(buffer, 0, bytesRead);
					}
				} while (bytesRead >= 0);
			} catch (IOException e) {
				Z7Logger.e(TAG, "Failed to read sync packet data from stream", e);
				return Z7Result.Z7_E_FAIL;
			}

			// Processing runs later on the task executor, so the Z7_OK returned here means the
			// task was submitted, not that the data was processed.
			currAcct.getServiceContext().getTaskExecutor()
					.submitStartSyncDataTask(currAcct, contentId, token, header, baos.toByteArray(), callType);

			return Z7Result.Z7_OK;

		} else {
			Z7Logger.i(TAG, "Dropping sync data because"
					+ AbstractZ7TransportMultiplexer.contentIdToString(contentId) + " service is paused");
			Z7Result result = m_transport.acknowledge(accountId, header.getSourceAddress(), token, false,
					(byte) 27);
			checkResultForReset(result);

			return Z7Result.Z7_OK; // Silently dropping received data
		}

	}

	@Override
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, short contentId, short commandId,
			InputStream contentStream) {
		return processSyncData(token, header, contentId, commandId, contentStream, 1);
	}

	@Override
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, short contentId, short commandId,
			InputStream contentStream) {
		return processSyncData(token, header, contentId, commandId, contentStream,
				2);
	}

	@Override
	public Z7Result responseReceived(Object token, Z7TransportPacketHeader header, short contentId, short commandId,
			InputStream contentStream) {
		return processSyncData(token, header, contentId, commandId, contentStream,
				3);
	}

	/**
	 * Only Z7_E_SOCKET_SEND_FAILED triggers a disconnect. Any other acknowledgement result is
	 * ignored.
	 */
	private void checkResultForReset(Z7Result result) {
		if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(result)) {
			Z7Logger.w(TAG, "Sending acknowledge failed...");

			// Should reset connection in this case
			Z7Logger.i(TAG, "Attempting to reset connection");
			m_context.getConnectionManager().scheduleDisconnect(false);
		}
	}

}
