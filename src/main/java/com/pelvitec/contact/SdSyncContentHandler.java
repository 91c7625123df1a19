/*
 * Decides, for each incoming sync packet, whether to drop it, fail it, or buffer it and queue it
 * for processing. Input, output and signal packets all go through handleSyncData, with call types
 * 1, 2 and 3. A dropped packet gets a simple reply carrying a status code but still returns OK, so
 * the transport treats it as handled. A reply that comes back ACK_FAILED triggers a scheduled
 * disconnect. Accepted payloads are read fully into memory and then passed on with the original
 * token and header.
 */
package com.pelvitec.contact;

import com.pelvitec.token.Result;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.sync.SyncContentHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Receives sync packets and hands their data to the owning account's task executor.
 */
public class SdSyncContentHandler implements StreamHandler {
	private final AccountCache accountManager;
	private final ConnectionContext host;
	private FilterTransport transport;

    public SdSyncContentHandler(ConnectionContext host, AccountCache accountList) {

        this.host = host;
        this.accountManager = accountList;
        this.transport = this.host.getTransport();
    }

	/*
	 * Handles input, output and signal sync packets.
	 */
	public Result handleSyncData(Object token, PacketHeader header, short contentId, short commandId,
			InputStream in, int callType) {
		byte destinationAccountId;
		Result resultHandlingProcessSyncData = Result.FAIL;

		Z7Logger.fine("SDSyncContentHandler","SDSyncContentHandler received " + FilterTransport.getContentName(contentId) + ", commandId: " 
				+ commandId + " from "+ header.getSourceAddress() + " callType:" + callType);

    	ByteArrayOutputStream baos = null;

		// The destination address ID is the account ID.
		destinationAccountId = header.getDestinationAddress().getCode();
		
        // Input and output packets are refused while the upgrade preferences report latest type 0;
        // signal packets still pass.
        if (callType != 3 && host.getUpgradePreferences().getLatestType() == 0) {
            Z7Logger.warning("SDSyncContentHandler", "Dropping received sync data because forced upgrade is available");
            sendAcknowledgeFailed(this.host.getTransport().sendSimple(destinationAccountId, header.getSourceAddress(), token,
                    false, (byte) 16));
            return Result.OK;
        }
        
		// This gets the account based on the destinationAccountId
		Z7Account account = accountManager.getItemById(destinationAccountId);
		
		// An unknown destination account fails without any reply to the sender.
		if (account == null) {
		    Z7Logger.severe("SDSyncContentHandler", "The account doesn't exist for this ID! " + destinationAccountId 
					+ " - returning Z7_E_FAIL");
			return Result.FAIL;
		}
			
        // A quiet-mode account gets a reply with status 16, the same code used for the upgrade
        // drop, and the data is discarded.
        if (account.getConnection().isOffline()) {
            Z7Logger.info("SDSyncContentHandler", "Dropping the sync data because the account is in quiet mode.");
            sendAcknowledgeFailed(transport.sendSimple(destinationAccountId, header.getSourceAddress(), token,
                    false, (byte) 16));
            return Result.OK;
        }

		Z7Logger.finest("SDSyncContentHandler", "Account " + account.nickname + " got data with contentId " 
				+ AbstractZ7TransportMultiplexer.getContentName(contentId));

		SyncContentHandler accountSyncHandler;
		// IM accounts may consume signals directly through their per-content store. Only a missing
		// store or a Result.UNHANDLED result falls through to the generic path below.
		if (callType == 3 && account.isImAccount()) {
			SyncDataStore imSync = account.getServices().getSyncDataStore(contentId);
			if (imSync != null) {
				Result imResult = imSync.loadFromStream(commandId,in);
				if (imResult != Result.UNHANDLED) {
					return imResult;
				}
			}
		}
		
		accountSyncHandler = (SyncContentHandler) account.getDataStore(contentId);
		
		// An email account whose content-256 store is missing gets one built on demand instead of
		// failing.
		if (accountSyncHandler == null && contentId == 256 && account.isEmailAccount()) {
			Z7Logger.warning("SDSyncContentHandler", "Mail sync handler is not initalized! initializing...");
			accountSyncHandler = account.getServiceDataStore(contentId);
		}
		
		if (accountSyncHandler == null) {
		    Z7Logger.severe("SDSyncContentHandler", "SYNC processSyncData() FAILED, accountSyncHandler is for "
					+ FilterTransport.getContentName(contentId) + " NULL. Returning Z7_E_FAIL");

			return Result.FAIL;
		} else if (account.isPending(contentId)) {
            Z7Logger.info("SDSyncContentHandler", "Dropping sync data because"
                    + AbstractZ7TransportMultiplexer.getContentName(contentId) + " service is paused");

            sendAcknowledgeFailed(this.transport.sendSimple(destinationAccountId, header.getSourceAddress(), token,
                    false, (byte) 27));
            return Result.OK;
		} else {
			// We want to create an easy 8-bit array for processing
			baos = new ByteArrayOutputStream(header.getPayloadSize() * 2);

			int readBlockSize = 8000;
			byte[] byteArray = new byte[readBlockSize];
			try {
				int bytesRead = 0;
				// Reads 8000-byte blocks until read returns -1 at end of stream; zero-length reads
				// are skipped.
				while ((bytesRead = in.read(byteArray, 0, readBlockSize)) >= 0) {
	        	if (bytesRead > 0) {
	        		baos.write(byteArray, 0, bytesRead);
	        	}
				}
				
			} catch (IOException e) {
	            // A read failure returns FAIL without replying and without queuing anything.
	            Z7Logger.severe("SDSyncContentHandler", "Failed to read sync packet data from stream", e);
				return Result.FAIL;
			}
	
			// toByteArray hands the executor a copy of the bytes, so the input stream is not
			// needed after this method returns.
			account.getSession().getTaskExecutor().submitStartProcessSyncData(
					account, contentId, token, header, baos.toByteArray(), callType);

			resultHandlingProcessSyncData = Result.OK;
		}

		return resultHandlingProcessSyncData;

	}

	@Override
	public Result processInput(Object token, PacketHeader header, short contentId,
			short commandId, InputStream in) {
		return handleSyncData(token, header, contentId, commandId, in, 1);
	}

	@Override
	public Result processOutput(Object token, PacketHeader header, short contentId,
			short commandId, InputStream in) {
		return handleSyncData(token, header, contentId, commandId, in, 2);
	}

	@Override
	public Result processSignal(Object token, PacketHeader header, short contentId,
			short commandId, InputStream in) {
		return handleSyncData(token, header, contentId, commandId, in, 3);
	}

	/**
	 * Acts only when sendSimple returned ACK_FAILED, resetting the connection through a scheduled
	 * disconnect; any other result is ignored.
	 */
	private void sendAcknowledgeFailed(Result result) {
        if (Result.ACK_FAILED.equals(result)) {
            Z7Logger.warning("SDSyncContentHandler", "Sending acknowledge failed...");


            Z7Logger.info("SDSyncContentHandler", "Attempting to reset connection");

            host.getConnectionManager().scheduleDisconnect(false);
        }
    }
}
