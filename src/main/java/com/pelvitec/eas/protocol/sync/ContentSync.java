/*
 * Runs an ActiveSync Sync exchange for one folder as a loop of rounds that continues until the
 * server reports no more data. Each round writes a WBXML body into a CaptureBuffer, posts it
 * through the task, and passes the reply stream to a provider chosen by the folder's content
 * target. That provider both writes local changes and parses replies into a shared
 * EasSyncResponse. Subclasses can override contentReceived to take each round's response and then
 * restart or end the run. The flags for which option packets were sent live on the task, so every
 * sync run through that task shares them.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.task.ExchangeSyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public abstract class ContentSync<T extends SyncCollection> {

	private static final String TAG = "ContentSyncTarget";
	/**
	 * Read once at construction; it selects 2003-style option serialization and the contacts
	 * provider variant.
	 */
	private boolean mVersion2003;

	/**
	 * Per-round HTTP timeouts in milliseconds (240000 and 120000); a round whose response is still
	 * in initial-sync state gets the longer one.
	 */
	static final int INITIAL_TIMEOUT = 4 * 60 * 1000; // 4 minutes 
	static final int COMMAND_TIMEOUT = 2 * 60 * 1000; // 2 minutes 
	/**
	 * Consecutive looping rounds tolerated; with more data pending, the fourth one in a row ends
	 * the loop.
	 */
	static final int MAX_LOOPING_COUNT = 3;
	
	/**
	 * Set once local changes have gone out, so later rounds of this instance never resend them
	 * while the server pages its reply.
	 */
	private boolean mContentSent;
	
	private static final boolean DEBUG_CAPTURE = false;

	protected ExchangeSyncTask mTask;
	
	public ContentSync(ExchangeSyncTask task) {
		mTask = task;
		mVersion2003 = task.getSyncService()
			.getConnectionInfo().isProtocolVersionUnder2007();	
	}	
	
	protected boolean isVersion2003() {
		return mVersion2003;
	}
    
    /**
     * Called after each round; returning true hands the response off: with more data pending the
     * loop starts a fresh response, otherwise the run ends with the response marked handled.
     */
    protected boolean contentReceived(EasSyncRequest request, EasSyncResponse syncResponse) throws EasException {
    	return false;// by default do not stop
    }

	/**
	 * Seeds an empty response that carries only the sync key; the next round sends that key and
	 * the provider updates it from the reply.
	 */
	private EasSyncResponse<T> initResponse(EasSyncRequest<T> request, String syncKey) {
		EasSyncResponse<T> response = new EasSyncResponse<>(); 
		response.setSyncKey(syncKey);
		return response;
	}	
	
	protected EasSyncResponse sync(EasSyncRequest<T> request) throws EasException {
		return syncWithOptions(request, request.getSyncProperties());
	}
	
    /**
     * The response object is reused across rounds unless contentReceived asks for a fresh one.
     */
    protected EasSyncResponse syncWithOptions(EasSyncRequest<T> request, SyncProperties options) throws EasException {
        int loopingCount = 0;
        boolean moreAvailable = true;
        EasSyncResponse<T> response = initResponse(request, request.getSyncKey());
        SyncPropertiesSerializer easOptions = new SyncPropertiesSerializer(options, isVersion2003());
        String className;
        Folder syncFolder = request.getSyncFolder();
		response.getCommands().setCollectionId(syncFolder.getServerId());
        // Throws before any network traffic if the folder's content target has no provider.
        AbstractSyncProvider syncProvider = getSyncProvider(syncFolder.getContentTarget());
		while (moreAvailable) {
			// A fresh buffer each round, because each round is a separate HTTP post.
			CaptureBuffer s = new CaptureBuffer();
			try {
				className = syncFolder.getCollectionClass();
				s.start(5).start(28).start(
						15)
						.data(16, className).data(11,
								response.getSyncKey()).data(18,
								syncFolder.getServerId());

				if (!response.isInitialSync()) {
					// The full option set goes out once per task, then the ordinary set with its
					// leading tag once more, and after that only the plain options; folders of
					// type 4 never get that leading tag.
					if (!mTask.isSyncFirstPacketSettingsSent()) {
						if (syncFolder.getType() != 4) {
							s.tag(30);
						}
						easOptions.serialize(s, true);
						mTask.setSyncFirstPacketSettingsSent(true);
					} else if (!mTask.isSyncOrdinaryPacketSettingsSent()) {
						if (syncFolder.getType() != 4) {
							s.tag(30);
						}
						easOptions.serialize(s, false);
						mTask.setSyncOrdinaryPacketSettingsSent(true);
					} else {
						easOptions.serialize(s, false);
					}
					// Only non-initial rounds carry local changes.
					sendLocalChanges(request, syncProvider, s);
				} else {
					// Initial-sync rounds send no options or changes, only the provider's
					// supported tags.
					serializeSupportedTags(response, syncProvider, s);
				}

				// Closes the three elements opened above, so anything nested must already be
				// closed.
				s.end().end().end().done();
			} catch (IOException ex) {
				throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, ex);
			}
			mTask.log().i(TAG, "Processing request " + response.getLogInfo());

        	int timeOut;
        	if (response.isInitialSync()) {
        		timeOut = INITIAL_TIMEOUT;
        	} else {
        		timeOut = COMMAND_TIMEOUT;
        	}
        	mTask.log().v(TAG, "sending Sync request");
    		EasResponse resp = mTask.sendHttpClientPost("Sync", s.toByteArray(), timeOut);
			mTask.log().v(TAG, "response: " + resp);
			try {
				// The status is checked before the body stream is read.
				mTask.checkEasHttpResponseCode(resp.getCode());
				InputStream is = resp.getEntity().getInputStream();
				// The provider fills the same response object and returns whether the server has
				// more data.
				moreAvailable = syncProvider.parseResponse(response, is);
				mTask.log().d(TAG, "Received server response:\n" + response);
			} catch (IOException e) {
				mTask.log().e(TAG, "response parsing failed", e);
				throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			} catch (ParseException e) {
				mTask.log().e(TAG, "response parsing failed", e);
				throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
			} finally {
				// Runs on success and on each failure, so the HTTP entity is released either way.
				EasResponse.consumeContent(resp);
			}

			response.setSentLocalChanges(request.getLocalChanges());
			response.setFinal(!moreAvailable);
			
			if (contentReceived(request, response)) {
				if (moreAvailable) {
					mTask.log().d(TAG, "Response cleared");
					// start new response
					response = initResponse(request, response.getSyncKey()); 
				} else {
					// stop here
					response.setAlreadyHandled(true);
					return response;
				}
			}
    		
			// Example: four looping rounds in a row push the count to 1, 2, 3, 4, and at 4 the
			// loop stops even if the server had more; any non-looping round resets the count.
			if (syncProvider.isLooping()) {
				loopingCount++;
				if (moreAvailable && loopingCount > MAX_LOOPING_COUNT) {
					moreAvailable = false;
				}
			} else {
				loopingCount = 0;
			}
		}
		// Needed when the looping cap ended the loop, since the flag set above was false in that
		// round.
		response.setFinal(true);
		return response;
	}


	/**
	 * Does nothing when this instance already sent changes or the request has none.
	 */
	private void sendLocalChanges(EasSyncRequest<T> request,
			AbstractSyncProvider syncProvider, CaptureBuffer s) throws IOException {
		if (!mContentSent) {
			ExchangeSyncContent<T> localChanges = request.getLocalChanges();
			
			if (localChanges != null && localChanges.hasChanges()) {
				mTask.log().d(TAG, "Sending local changes");
				syncProvider.sendLocalChanges(s , localChanges);
				mContentSent = true;
			}
		}
	}
	
	/**
	 * Does nothing when the provider returns null.
	 */
	private void serializeSupportedTags(EasSyncResponse<T> response,
			AbstractSyncProvider syncProvider, CaptureBuffer s) throws IOException {
		if (syncProvider.getSupportedTags() != null) {
			// indicate retrieval of supported tags
			s.start(32);
			for (int tag : syncProvider.getSupportedTags()) {
				s.tag(tag);
			}
			s.end();
		}
	}
	
	/**
	 * Each call builds a new provider; any other content target fails with a not-implemented code.
	 */
	private AbstractSyncProvider getSyncProvider(ExchangeSyncTask.SyncTarget syncTarget) throws EasException {
		switch (syncTarget) {
			case Email:
				return new EmailSyncProvider(mTask.getAttachmentPathCalculator());
			case Calendar:
				return new CalendarSyncProvider(mTask.getSyncService().getConnectionInfo().getProtocolVersion());
			case Contacts:
				return new ContactsSyncProvider(mVersion2003);
			default:
				throw new EasException(EasException.CODE_SYNC_PROVIDER_NOT_IMPLEMENTED, "SyncProvider is not implemented");
		}
	}
}
