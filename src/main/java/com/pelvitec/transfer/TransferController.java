/*
 * Sends chunked download and upload requests for one content id and answers the same kinds of
 * request when a peer sends them. Each outgoing request builds a FeedEntry of numbered parameters
 * and records it in pendingRequests under its command id. It then passes that FeedEntry to the
 * PacketSender as both payload and reply context. Replies arrive through requestTask,
 * onResponseWithCode or onFailure, which find and remove that entry and then notify the registered
 * download or upload listeners. Incoming requests go through requestDownload, which asks providers
 * or receivers in list order until one handles the request, then sends back a success or failure
 * response.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferController
		implements DownloadRequester, ResponseListener {
	protected final TagLogger log = TagLogger.forClass(getClass());

	/**
	 * Put as parameter 1 on every request and response built here; TransferDispatcher reads
	 * parameter 1 to choose which handler receives a message.
	 */
	protected short contentId = 0;
	protected PacketSender sender = null;
	protected byte channel = (byte) 0;
	/**
	 * Notified in registration order for replies to download requests (response ids 2, 3, 5, 6, 8,
	 * 9) and for failed download sends.
	 */
	protected List downloadListeners = null;
	/**
	 * Notified in registration order for replies to upload requests (response ids 11, 12, 14, 15,
	 * 17, 18) and for failed upload sends.
	 */
	protected List uploadListeners = null;
	/**
	 * Searched in list order for incoming upload requests (command ids 10, 13, 16); the first
	 * receiver whose result is not NOT_HANDLED decides the response.
	 */
	protected List dataReceivers = null;
	/**
	 * Searched in list order for incoming download requests (command ids 1, 4, 7), with the same
	 * first-handler-wins rule as dataReceivers.
	 */
	protected List dataProviders = null;
	// maps a issued request FeedEntry to a command id
	protected Map pendingRequests = null;

	public TransferController(short contentId, PacketSender sender,
			byte channel) {
		this.contentId = contentId;
		this.sender = sender;
		this.channel = channel;
		downloadListeners = new ArrayList();
		uploadListeners = new ArrayList();
		dataReceivers = new ArrayList();
		dataProviders = new ArrayList();
		pendingRequests = new HashMap();
	}

	/**
	 * Returns only the result of handing the request to the sender; the peer's answer arrives
	 * later through requestTask or one of the failure callbacks.
	 */
	public Result sendDownloadInfo(Object id, TransportAddress address) {
		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));
		p.put(2, id);
		// The request is recorded before sending so the entry already exists when a reply callback
		// looks it up, and it is removed again when the send reports an error so no stale entry
		// remains.
		pendingRequests.put(p, new Short((short) 1));
		Result err = sender.sendAsync(channel, address,
				(short) 254, (short) 1, p, this, p);
		if (Result.isError(err)) {
			log.warning("Failed to send download info request, error " + err);
			pendingRequests.remove(p);
		}
		return err;
	}

	public Result sendDownloadChunk(Object id, TransportAddress address,
			int offset, int size) {
		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));
		p.put(2, id);
		// Offset and size stay in the recorded request, so chunk callbacks can report them even
		// when a reply does not repeat them.
		p.put(6, new Integer(offset));
		p.put(7, new Integer(size));
		pendingRequests.put(p, new Short((short) 4));
		Result err = sender.sendAsync(channel, address,
				(short) 254, (short) 4, p, this, p);
		if (Result.isError(err)) {
			log.warning("Failed to send download chunk request, error " + err);
			pendingRequests.remove(p);
		}
		return err;
	}

	public Result sendDownloadCancel(Object id, TransportAddress address) {
		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));
		p.put(2, id);
		pendingRequests.put(p, new Short((short) 7));
		Result err = sender.sendAsync(channel, address,
				(short) 254, (short) 7, p, this, p);
		if (Result.isError(err)) {
			log.warning("Failed to send download cancel request, error " + err);
			pendingRequests.remove(p);
		}
		return err;
	}

	public Result sendUploadInfo(Object id, TransportAddress address,
			int totalSize, Object info) {
		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));
		p.put(2, id);
		p.put(5, new Integer(totalSize));
		p.put(3, info);
		pendingRequests.put(p, new Short((short) 10));
		Result err = sender.sendAsync(channel, address,
				(short) 254, (short) 10, p, this, p);
		if (Result.isError(err)) {
			log.warning("Failed to send upload info request, error " + err);
			pendingRequests.remove(p);
		}
		return err;
	}

	/**
	 * The map key p never holds the chunk bytes; only the copy sent over the wire carries them
	 * (key 9).
	 */
	public Result sendUploadChunk(Object id, TransportAddress address,
			int offset, byte[] data, int totalSize, boolean last) {
		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));
		p.put(2, id);
		p.put(6, new Integer(offset));
		p.put(5, new Integer(totalSize));
		p.put(8, new Boolean(last));

		// The copy is taken before key 7 is set, so the payload carries the bytes but not their
		// length. The recorded request carries the length but not the bytes.
		FeedEntry ext = p.copy();
		ext.put(9, data);

		// For a 512-byte chunk this stores 512, which requestTask later reports to upload
		// listeners as the chunk size when response 14 or 15 arrives.
		p.put(7, new Integer(data.length));

		pendingRequests.put(p, new Short((short) 13));
		Result err = sender.sendAsync(channel, address,
				(short) 254, (short) 13, ext, this, p);
		if (Result.isError(err)) {
			log.warning("Failed to send upload chunk request, error " + err);
			pendingRequests.remove(p);
		}
		return err;
	}

	public Result sendUploadCancel(Object id, TransportAddress address) {
		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));
		p.put(2, id);
		pendingRequests.put(p, new Short((short) 16));
		Result err = sender.sendAsync(channel, address,
				(short) 254, (short) 16, p, this, p);
		if (Result.isError(err)) {
			log.warning("Failed to send upload cancel request, error " + err);
			pendingRequests.remove(p);
		}
		return err;
	}

	public void addDownloadListener(ChunkDownloadListener listener) {
		downloadListeners.add(listener);
	}

	public void removeDownloadListener(ChunkDownloadListener listener) {
		downloadListeners.remove(listener);
	}

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public void removeUploadListener(UploadListener listener) {
		uploadListeners.remove(listener);
	}

	/**
	 * The order of adding matters: the first provider that does not answer NOT_HANDLED handles the
	 * request, and later providers are not asked.
	 */
	public void addDataProvider(ChunkOperations provider) {
		dataProviders.add(provider);
	}

	/**
	 * Handles a request from a peer. It chooses a response id from the request's command id
	 * (1→2/3, 4→5/6, 7→8/9, 10→11/12, 13→14/15, 16→17/18), with the first of each pair for
	 * success. The response is sent on the channel and to the address passed in, not on the
	 * controller's own channel.
	 */
	@Override
	public Result requestDownload(TransportAddress sender, byte channel,
			Object context, short commandId, FeedEntry params) {
		// Parameter 2 is the object id, which is passed unchanged to providers and receivers.
		Object id = params.get(2);
		// When the id is itself a FeedEntry, the requesting address is written into it as key 11,
		// so handlers can see who asked; this changes the received parameters in place.
		if (id instanceof FeedEntry) {
			((FeedEntry) id).put(11, sender);
		}

		FeedEntry p = new FeedEntry();
		p.put(1, new Short(contentId));

		// Holds the response command id to send, whether that is success or failure; every handled
		// case sets it before break.
		int errorResponseId = 0;

		switch (commandId) {
			case 1: {
				if (log.isFineEnabled()) {
					log.fine("Processing download info for object '" + id + "'");
				}

				// Single-element arrays act as out-parameters: the provider writes the total size
				// and info into slot 0, and the defaults -1 and null remain if it does not.
				int[] total = new int[] { -1 };
				Object[] info = new Object[] { null };

				Result err = Result.NOT_HANDLED;
				// The loop stops as soon as a provider returns anything but NOT_HANDLED, so an
				// error from the first provider ends the search just as a success does.
				for (int i = 0, cnt = dataProviders.size();
						i < cnt && err.equals(Result.NOT_HANDLED); i++) {
					ChunkOperations receiver = 
							(ChunkOperations) dataProviders.get(i);
					err = receiver.downloadInfo(id, total, info);
				}
				if (Result.isError(err)) {
					log.warning("Failed to get object info for object '" + id
							+ "', error " + err);
					p.put(4, new Failure(ErrorCode.GENERAL, err));
					errorResponseId = 3;
				} else if (err.equals(Result.NOT_HANDLED)) {
					log.warning("No provider available for object '" + id
							+ "'");
					p.put(4, new Failure(ErrorCode.GENERAL, err,
							"Data receiver not available"));
					errorResponseId = 3;
				} else {
					// Parameters 5 and 3 use the same keys that sendUploadInfo uses for total size
					// and info.
					p.put(5, new Integer(total[0]));
					p.put(3, info[0]);
					errorResponseId = 2;
				}
				break;
			}

			case 4: {
				// -1 marks an offset or size missing from the request; it is passed on to
				// providers unchanged.
				int offset = params.getInt(6, -1);
				int size = params.getInt(7, -1);
				if (log.isFineEnabled()) {
					log.fine("Processing download chunk for object '" + id
							+ "', offset " + offset + ", size " + size);
				}

				byte[][] data = new byte[][] { null };
				int[] total = new int[] { -1 };
				boolean[] last = new boolean[] { false };

				Result err = Result.NOT_HANDLED;
				for (int i = 0, cnt = dataProviders.size(); 
						i < cnt && err.equals(Result.NOT_HANDLED); i++) {
					ChunkOperations receiver = (ChunkOperations) dataProviders
							.get(i);
					err = receiver.downloadChunk(id, offset, size, data, total, last);
					if ((data[0] != null) && (log.isFineEnabled())) {
						log.fine("Got " + data[0].length
								+ " bytes of data from data provider");
					}
				}

				if (Result.isError(err)) {
					log.warning("Failed to get object data for object '" + id
							+ "', offset " + offset + ", size " + size
							+ ", total size " + total[0] + ", error " + err);
					// FILE_TOO_BIG is the only error given its own ErrorCode; every other error is
					// reported as GENERAL.
					if (err.equals(Result.FILE_TOO_BIG)) {
						p.put(4,
								new Failure(ErrorCode.FILE_TOO_BIG, err,
										"File size is too big."));
					} else {
						p.put(4, new Failure(ErrorCode.GENERAL, err));
					}
					errorResponseId = 6;
				} else if (err.equals(Result.NOT_HANDLED)) {
					log.warning("No provider available for object '" + id + "'");
					p.put(4, new Failure(ErrorCode.GENERAL, err,
							"Data receiver not available"));
					errorResponseId = 6;
				} else {
					p.put(5, new Integer(total[0]));
					// The chunk bytes go back under key 9 and the last-chunk flag under key 8, the
					// same keys that sendUploadChunk uses in the other direction.
					p.put(9, data[0]);
					p.put(8, new Boolean(last[0]));
					errorResponseId = 5;
				}
				break;
			}

			case 7: {
				if (log.isFineEnabled()) {
					log.fine("Processing download cancel for object '" + id + "'");
				}

				Result err = Result.NOT_HANDLED;
				for (int i = 0, cnt = dataProviders.size(); 
						i < cnt && err.equals(Result.NOT_HANDLED); i++) {
					ChunkOperations receiver = (ChunkOperations) dataProviders
							.get(i);
					err = receiver.cancel(id);
				}
				if (Result.isError(err)) {
					log.warning("Failed to release provider resources for object '"
							+ id + "', error " + err);
					p.put(4, new Failure(ErrorCode.GENERAL, err));
					errorResponseId = 9;
				} else if (err.equals(Result.NOT_HANDLED)) {
					log.warning("No provider available for object '" + id + "'");
					p.put(4, new Failure(ErrorCode.GENERAL, err,
							"Data provider not available"));
					errorResponseId = 9;
				} else {
					errorResponseId = 8;
				}
				break;
			}

			case 10: {
				int total = params.getInt(5, -1);
				Object info = params.get(3);
				if (log.isFineEnabled()) {
					log.fine("Processing upload info for object '" + id
							+ "', total size " + total);
				}

				// The receiver sets resume[0]; the flag returns to the uploader under key 10, and
				// requestTask reads it there from the success response.
				boolean[] resume = new boolean[] { false };

				Result err = Result.NOT_HANDLED;
				for (int i = 0, cnt = dataReceivers.size(); i < cnt
						&& err.equals(Result.NOT_HANDLED); i++) {
					ChunkWriter receiver = (ChunkWriter) dataReceivers.get(i);
					err = receiver.readInfo(id, total, info, resume);
				}
				if (Result.isError(err)) {
					log.warning("Failed to set object info for object '" + id
							+ "', error " + err);
					p.put(4, new Failure(ErrorCode.GENERAL, err));
					errorResponseId = 12;
				} else if (err.equals(Result.NOT_HANDLED)) {
					log.warning("No receiver available for object '" + id + "'");
					p.put(4, new Failure(ErrorCode.GENERAL, err,
							"Data receiver not available"));
					errorResponseId = 12;
				} else {
					errorResponseId = 11;
					p.put(10, new Boolean(resume[0]));
				}
				break;
			}

			case 13: {
				int offset = params.getInt(6, -1);
				// Reads the chunk bytes from key 9, where sendUploadChunk put them in its payload
				// copy.
				byte[] data = params.getBytes(9);
				int total = params.getInt(5, -1);
				boolean last = params.getBoolean(8, false);
				if (log.isFineEnabled()) {
					log.fine("Processing upload chunk for object '" + id
							+ "', offset " + offset + ", size " + data.length
							+ ", total size " + total + ", last chunk " + last);
				}

				boolean[] resume = new boolean[] { false };

				Result err = Result.NOT_HANDLED;
				for (int i = 0, cnt = dataReceivers.size(); 
						i < cnt && err.equals(Result.NOT_HANDLED); i++) {
					ChunkWriter receiver = (ChunkWriter) dataReceivers.get(i);
					err = receiver.uploadChunk(id, offset, data, total, last, resume);
				}
				if (Result.isError(err)) {
					log.warning("Failed to set object data for object '" + id
							+ "', offset " + offset + ", size " + data.length
							+ ", total size " + total + ", error " + err);
					if (err.equals(Result.FILE_TOO_BIG)) {
						p.put(4,
								new Failure(ErrorCode.FILE_TOO_BIG, err,
										"File size is too big."));
					} else {
						p.put(4, new Failure(ErrorCode.GENERAL, err));
					}
					errorResponseId = 15;
				} else if (err.equals(Result.NOT_HANDLED)) {
					log.warning("No receiver available for object '" + id + "'");
					p.put(4, new Failure(ErrorCode.GENERAL, err,
							"Data receiver not available"));
					errorResponseId = 15;
				} else {
					errorResponseId = 14;
					p.put(10, new Boolean(resume[0]));
				}
				break;
			}

			case 16: {
				if (log.isFineEnabled()) {
					log.fine("Processing upload cancel for object '" + id + "'");
				}

				Result err = Result.NOT_HANDLED;
				for (int i = 0, cnt = dataReceivers.size(); 
						i < cnt && err.equals(Result.NOT_HANDLED); i++) {
					ChunkWriter receiver = (ChunkWriter) dataReceivers.get(i);
					err = receiver.release(id);
				}
				if (Result.isError(err)) {
					log.warning("Failed to release receiver resources for object '"
							+ id + "', error " + err);
					p.put(4, new Failure(ErrorCode.GENERAL, err));
					errorResponseId = 18;
				} else if (err.equals(Result.NOT_HANDLED)) {
					log.warning("No receiver available for object '" + id + "'");
					p.put(4, new Failure(ErrorCode.GENERAL, err,
							"Data receiver not available"));
					errorResponseId = 18;
				} else {
					errorResponseId = 17;
				}
				break;
			}

			// An unknown command id returns ERROR without sending a response; TransferDispatcher
			// then sends its simple negative reply.
			default: {
				log.warning("Received request with invalid command id "
						+ commandId);
				return Result.ERROR;
			}

		}

		if (errorResponseId == 0) {
			return Result.ERROR;
		}

		// this.sender is needed because the parameter named sender, the requesting address, hides
		// the field.
		return this.sender.sendResponse(channel, sender, (short) 254,
				(short) errorResponseId, p, context);
	}

	/**
	 * Handles a peer's response to a request sent from here. context is the FeedEntry recorded at
	 * send time, so ids, offsets and sizes come from the original request, and only result data
	 * comes from params.
	 */
	@Override
	public Result requestTask(Object context, short commandId, FeedEntry params) {
		if (!(context instanceof FeedEntry)) {
			return Result.ERROR;
		}
		FeedEntry p = (FeedEntry) context;
		// Removing the entry makes each request complete at most once; a second reply for the same
		// context is logged and rejected.
		Short origReqId = (Short) pendingRequests.remove(p);
		if (origReqId == null) {
			log.warning("Corresponding request not found for a received response");
			return Result.ERROR;
		}
		origReqId.shortValue();

		Object id = p.get(2);

		switch (commandId) {

			case 2: {
				int total = params.getInt(5, -1);
				Object info = params.get(3);
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onInfoDownloaded(id, total, info);
				}
				break;
			}

			case 3: {
				Failure reason = params.getFailure(4);
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onInfoFailed(id, reason);
				}
				break;
			}

			case 5: {
				int total = params.getInt(5, -1);
				byte[] data = params.getBytes(9);
				boolean last = params.getBoolean(8, false);
				// The offset comes from the recorded request, not from the response.
				int offset = p.getInt(6, -1);
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onChunkDownloaded(id, offset, data, total, last);
				}
				break;
			}

			case 6: {
				Failure reason = params.getFailure(4);
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onChunkFailed(id, offset, size, reason);
				}
				break;
			}

			case 8: {
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onCanceled(id);
				}
				break;
			}

			case 9: {
				Failure reason = params.getFailure(4);
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onCancelFailed(id, reason);
				}
				break;
			}

			case 11: {
				// When the key is absent, resume defaults to false.
				boolean resume = params.getBoolean(10, false);
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onFinished(id, resume);
				}
				break;
			}

			case 12: {
				Failure reason = params.getFailure(4);
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onInfoFailed(id, reason);
				}
				break;
			}

			case 14: {
				// For an upload chunk, key 7 is the length that sendUploadChunk recorded, so
				// listeners get the chunk size without the bytes being stored.
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);
				boolean resume = params.getBoolean(10, false);
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onChunkProgress(id, offset, size, resume);
				}
				break;
			}

			case 15: {
				Failure reason = params.getFailure(4);
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onChunkFailed(id, offset, size, reason);
				}
				break;
			}

			case 17: {
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onCanceled(id);
				}
				break;
			}

			case 18: {
				Failure reason = params.getFailure(4);
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onFailed(id, reason);
				}
				break;
			}

			default: {
				log.warning("Received response with invalid command id "
						+ commandId);
				return Result.ERROR;
			}

		}

		return Result.OK;
	}

	/**
	 * The pending entry is left in place here; only requestTask, onResponseWithCode or onFailure
	 * removes it.
	 */
	@Override
	public void onResponse(TransportAddress address, Object context) {
	}

	/**
	 * Called when a send is answered with an error code. It removes the pending request and
	 * reports a SEND_FAILED failure to the listener callback that fits the original request's
	 * command id.
	 */
	@Override
	public void onResponseWithCode(TransportAddress address, Object context,
			byte errorCode) {
		if (!(context instanceof FeedEntry)) {
			return;
		}
		FeedEntry p = (FeedEntry) context;
		Short origReqId = (Short) pendingRequests.remove(p);
		if (origReqId == null) {
			return;
		}
		// The recorded request command id, not anything from the reply, chooses which callback
		// fires.
		short commandId = origReqId.shortValue();
		Object id = p.get(2);
		Failure reason = new Failure(ErrorCode.SEND_FAILED,
				Result.fromCode(errorCode));
		// A recorded id outside the six request ids falls through with no callback, though its
		// entry has already been removed.
		switch (commandId) {

			case 1: {
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onInfoFailed(id, reason);
				}
				return;
			}

			case 4: {
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);

				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onChunkFailed(id, offset, size, reason);
				}
				return;
			}

			case 7: {
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onCancelFailed(id, reason);
				}
				return;
			}

			case 10: {
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onInfoFailed(id, reason);
				}
				return;
			}

			case 13: {
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);

				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onChunkFailed(id, offset, size, reason);
				}
				return;
			}

			case 16: {
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onFailed(id, reason);
				}
				return;
			}
		}
	}

	/**
	 * Called when no reply arrives. It mirrors onResponseWithCode but reports
	 * ErrorCode.NO_RESPONSE with Result.NO_RESPONSE.
	 */
	@Override
	public void onFailure(TransportAddress address, Object context) {
		if (!(context instanceof FeedEntry)) {
			return;
		}
		FeedEntry p = (FeedEntry) context;
		Short origReqId = (Short) pendingRequests.remove(p);
		if (origReqId == null) {
			return;
		}
		short commandId = origReqId.shortValue();
		Object id = p.get(2);
		Failure reason = new Failure(ErrorCode.NO_RESPONSE,
				Result.NO_RESPONSE);
		switch (commandId) {

			case 1: {
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onInfoFailed(id, reason);
				}
				return;
			}

			case 4: {
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);

				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onChunkFailed(id, offset, size, reason);
				}
				return;
			}

			case 7: {
				for (int i = 0; i < downloadListeners.size(); i++) {
					ChunkDownloadListener listener = (ChunkDownloadListener) downloadListeners
							.get(i);
					listener.onCancelFailed(id, reason);
				}
				return;
			}

			case 10: {
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onInfoFailed(id, reason);
				}
				return;
			}

			case 13: {
				int offset = p.getInt(6, -1);
				int size = p.getInt(7, -1);

				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onChunkFailed(id, offset, size, reason);
				}
				return;
			}

			case 16: {
				for (int i = 0; i < uploadListeners.size(); i++) {
					UploadListener listener = (UploadListener) uploadListeners
							.get(i);
					listener.onFailed(id, reason);
				}
				return;
			}
		}
	}
}
