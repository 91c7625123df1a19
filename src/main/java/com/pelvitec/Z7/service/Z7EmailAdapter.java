/*
 * Serves the IZ7Email binder interface by turning calls from client apps into account work. Each
 * entry point logs the call, checks the caller's client id and, through assertAccount, that the
 * account exists, has finished setup and belongs to the caller. Deletes, moves, read flags, sends
 * and meeting replies become SDTask objects queued on the account's TaskManager, while attachment
 * and body downloads go to its LegacyTaskExecutor. BodyDownloadTaskListener writes each downloaded
 * chunk into the email provider, fires callback 68 and then chains the next chunk or a retry.
 * Drafts, attachments and extras are written directly through the ContentResolver, either with the
 * binder calling identity cleared or inside ClientConfigurationManager.runAsSelf.
 */
package com.pelvitec.Z7.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.Z7AttachmentInfo;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;
import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.eas.task.EasFolderSyncListener;
import com.pelvitec.Z7.service.eas.task.Z7DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7FetchItemTask;
import com.pelvitec.Z7.service.persistence.AccountFactory;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.client.SystemContext;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Z7EmailAdapter extends IZ7Email.Stub 
{
    public static final String TAG = "Z7EmailAdapter";

    /**
     * Selection shared by every email-extra query in setExtraInternal; its two placeholders take
     * the email id first, then the key.
     */
    static final String EMAIL_EXTRA_SELECTION = "email_id=? AND key=?";

    /**
     * Arrays.asList makes these content-id lists fixed-size, so calling add or remove on them
     * throws UnsupportedOperationException.
     */
    public static final List<Integer> EmailScope = Arrays.asList(0, 1, 2, 3, 8);
    public final static List<Integer> ImScope = Arrays.asList(5);
    public final static List<Integer> FeedScope = Arrays.asList(7);
    public final static List<Integer> PingScope = Arrays.asList(6);

    /**
     * Supplies the Android Context used for attachment paths, the attachment batch update and the
     * account preference lookup.
     */
    private final SystemContext	m_context;
    /**
     * Maps the client id returned by assertHasValidClientId to that client's ClientContext; see
     * assertClientContext.
     */
    private final ClientContextManager m_clientContextManager;
    
    /**
     * Runs the caller checks (valid client id, account ownership) that most entry points perform
     * before touching any data.
     */
    private ClientConfigurationManager mClientConfigurationManager;    
    
    /**
     * Source of the ContentResolver for most provider reads and writes, and of the application
     * context used for security policies.
     */
    private Z7Service m_service;
    private Handler mHandler;

    // -------------------------------------------------------------------------

    public Z7EmailAdapter(SystemContext context, ClientContextManager clientContextManager, Z7Service service, 
	    Handler handler, ClientConfigurationManager clients) 
    {		
		// The constructor only stores the collaborators; no checks or work happen until a binder
		// call arrives.
		m_context = context;
		m_clientContextManager = clientContextManager;
		m_service = service;
		mHandler = handler;
		mClientConfigurationManager = clients;
    }



    // -------------------------------------------------------------------------
    // Stub for IZ7Email interface
    // -------------------------------------------------------------------------

    public void onDestroy()
    {
		Z7Logger.v( TAG, "onDestory." );	
    }

    @Override
    public void delete(int accountId, int contentId, int folderId, long _id)
	    throws RemoteException {
		Utils.logIpc( TAG, "delete accountId=" + accountId + " contentId=" + contentId + " folderId=" + folderId + " _id=" + _id );
		mClientConfigurationManager.assertHasValidClientId();
		// A single delete is wrapped in a one-element array so that it takes the same per-account
		// batching path as massDelete.
		Z7EmailId[] emails = new Z7EmailId[1];
		emails[0] = new Z7EmailId(accountId, folderId, _id);
		doDeleteEmails(emails);		
		
	}

	@Override
	public void massDelete(Z7EmailId[] emails) throws RemoteException {
		// emails must be non-null, because its length is read for the log before any check runs.
		Utils.logIpc( TAG, "massDelete, email count=" + emails.length );
		mClientConfigurationManager.assertHasValidClientId();
		doDeleteEmails(emails);	
	}
    
	private void doDeleteEmails(Z7EmailId[] emails) throws RemoteException{
		// Submits one PENDING_DELETE task per account rather than one per email. If assertAccount
		// throws for some account, tasks already submitted for accounts visited earlier stay
		// queued. HashMap iteration order is unspecified, so which accounts those are cannot be
		// predicted.
		Map<Integer, List<Z7EmailId>> emailsByAccount = splitEmailsByAccount(emails);		
		for (Integer accountId : emailsByAccount.keySet()) {
            Z7Account account = assertAccount(accountId);            
            List<Z7EmailId> emailsOfAccount = emailsByAccount.get(accountId);
            
            SDTask task = new SDTask(SDTask.Type.PENDING_DELETE, account);         
            // Key 10006 gets 256 and key 10016 carries this account's whole list of ids;
            // doMarkRead builds its task with the same two keys.
            task.putInt(10006, 256);	
            task.put(10016, emailsOfAccount);  
            TaskManager taskManager = account.getServiceContext().getTaskManager();
            taskManager.submitTask(task);
        }
	}

    private Map<Integer, List<Z7EmailId>> splitEmailsByAccount(Z7EmailId[] emails) {
        // Groups ids by account and keeps input order inside each list. Example: ids from accounts
        // 3, 7 and 3 give {3: [first, third], 7: [second]}, so two tasks result. An empty array
        // yields an empty map, and the callers then submit nothing.
        Map<Integer, List<Z7EmailId>> emailsByAccount = new HashMap<Integer, List<Z7EmailId>>();
        for (Z7EmailId email : emails) {
            int accountId = email.getAccountId();
            List<Z7EmailId> list = emailsByAccount.get(accountId);
            if (list == null) {
                list = new ArrayList<Z7EmailId>();
                emailsByAccount.put(accountId, list);
            } 
            list.add(email); 
        }
        
        Z7Logger.d( TAG, "split emails by account for mass editing, found items from " + 
                emailsByAccount.keySet().size() + " accounts");
        
        return emailsByAccount;
    }

    public void wipeEmailData() throws RemoteException 
    {
		Utils.logIpc( TAG, "Wipe Email Data" );
		// Only the client-id check runs here, inside assertClientContext; the wipe applies to the
		// calling client's context as a whole, not to a single account.
		ClientContext client = assertClientContext();
		client.wipeEmailData();
    }

  

    // -------------------------------------------------------------------------

    @Override
    public void moveMail(int accountId, int sourceFolder, long id, int destinationFolder) throws RemoteException {
		Utils.logIpc( TAG, "moveMail accountId=" + accountId + " sourceFolder=" + sourceFolder + 
			" _id=" + id + " destinationFolder=" + destinationFolder );
		mClientConfigurationManager.assertHasValidClientId();
		Z7Account account = assertAccount(accountId);
		
		// Unlike delete and mark-read, a move is one task per message: source folder under 10007,
		// message id under 10008 and destination folder under 10013.
		SDTask task = new SDTask(SDTask.Type.PENDING_MOVE, account);         
        task.put(10006, (short) 256);
        				
        task.put(10007, sourceFolder);
        task.put(10008, id);
                
        task.put(10013, destinationFolder);
                
        TaskManager taskManager = account.getServiceContext().getTaskManager();
        taskManager.submitTask(task);
    }


	@Override
	public void markRead(int accountId, int folderId, long id, boolean isRead)
			throws RemoteException {
		Utils.logIpc( TAG, "markRead accountId=" + accountId + " folderID="
				+ folderId + " _id=" + id + " isRead=" + isRead );
		mClientConfigurationManager.assertHasValidClientId();
		// A single email is wrapped in a one-element array so that it reuses doMarkRead and its
		// per-account split.
		Z7EmailId email = new Z7EmailId(accountId, folderId, id);
		doMarkRead(new Z7EmailId[] { email }, isRead);
	}

	@Override
	public void massMarkRead(Z7EmailId[] emails, boolean isRead)
			throws RemoteException {
		Utils.logIpc(TAG, "massMarkRead, " + emails.length + " items, isRead=" + isRead);
		mClientConfigurationManager.assertHasValidClientId();
		doMarkRead(emails, isRead);
	}	
	
	private void doMarkRead(Z7EmailId[] emails, boolean isRead) throws RemoteException {
		// Uses the same per-account split as doDeleteEmails, but builds PENDING_CHANGE tasks whose
		// key 20000 holds the read flag, so every id in one call gets the same flag.
		Map<Integer, List<Z7EmailId>> emailsByAccount = splitEmailsByAccount(emails);	
		for (Integer accountId : emailsByAccount.keySet()) {
			Z7Account account = assertAccount(accountId);
			TaskManager taskManager = account.getServiceContext().getTaskManager();
			List<Z7EmailId> emailsOfAccount = emailsByAccount.get(accountId);
			
			SDTask task = new SDTask(SDTask.Type.PENDING_CHANGE, account);
			task.putInt(10006, 256);
			task.put(10016, emailsOfAccount);
			task.put(20000, isRead);
			taskManager.submitTask(task);
		}
	}

	/**
	 * @see com.pelvitec.Z7.common.IZ7Email#handleMeetingRequestAction(int, int,
	 *      long, int)
	 * 
	 * @param accountId
	 *            -the account id where meeting request was received
	 * @param folderId
	 *            -id of the folder, meeting request is located in
	 * @param meetingRequestId
	 *            -id of the meeting request
	 * @param action
	 *            -the choice of the user applied to meeting request
	 */
	@Override
	public void handleMeetingRequestAction(int accountId, int folderId,
			long meetingRequestId, int action) throws RemoteException {
		Utils.logIpc( TAG,
				"handleMeetingRequestAction " + "accountId=" + accountId
						+ " folderId=" + folderId + " _id=" + meetingRequestId
						+ " action=" + action );

		mClientConfigurationManager.assertHasValidClientId();

		Z7Account account = assertAccount(accountId);

		TaskManager taskManager = account.getServiceContext().getTaskManager();
		// The folder id goes under 10007 and the item id under 10008, the same keys moveMail uses;
		// the chosen action goes under 20000.
		SDTask task = new SDTask(
				SDTask.Type.HANDLE_MEETING_REQUEST_ACTION, account);
		task.put( 10006, (short) 256 );
		task.put(10008, meetingRequestId);
		task.put( 10007, folderId );
		task.put( 20000, action );
		taskManager.submitTask(task);
	}
    
    // -------------------------------------------------------------------------
    
    public void search( String s )
    
    throws RemoteException
    {
		Utils.logIpc( TAG, "search string=" + s );
		// The search paths need only a valid client id, checked inside assertClientContext; they
		// act on the client's contact search manager and never call assertAccount.
		assertClientContext().getContactSearchManager().doSearch(s);
		Z7Logger.v( TAG, "Search submitted. " + s );
    }
    
    
    // -------------------------------------------------------------------------
    
    public void stopSearch() throws RemoteException {
		Utils.logIpc( TAG, "stopSearch" );
		ClientContext clientContext = assertClientContext();
		clientContext.getContactSearchManager().cancelPendingTasks();
		Z7Logger.v( TAG, "stopSearch." );
    }
    
    
	public void saveSearchResult(long contactId) throws RemoteException {
		Utils.logIpc( TAG, "saveSearchResult contactId=" + contactId );
		ClientContext clientContext = assertClientContext();
		// contactId is passed unchanged to the calling client's contact search manager; no account
		// ownership check applies.
		clientContext.getContactSearchManager().saveSearchResult(contactId);
		Z7Logger.v( TAG, "saveSearchResult." );
	}

    // -------------------------------------------------------------------------
    
    @Override
    public void downloadMailAttachment(int accountId, int messageId, int iPos, String fileName) throws RemoteException {
		Utils.logIpc( TAG, "downloadMailAttachment; accountId=" + accountId + " msgId=" + messageId + " position=" + iPos + " path=" + fileName );
		mClientConfigurationManager.assertHasValidClientId();
		// iPos selects the attachment within the message and fileName is the destination path;
		// downloadMailContentAttachments calls this once per attachment, so each of those calls
		// repeats these checks.
		Z7Account account = assertAccount(accountId);
		LegacyTaskExecutor executor = account.getTaskExecutor();
		executor.submitDownloadAttachmentTask(account, messageId, iPos, fileName);
    }
    
    // -------------------------------------------------------------------------
    
    @Override
	public void cancelDownloadMailAttachment(int accountId, final int messageId,
			final int position) throws RemoteException {
		Utils.logIpc( TAG, "cancelDownloadMailAttachment accountId=" + accountId +
				" messageId=" + messageId + " position=" + position );
		mClientConfigurationManager.assertHasValidClientId();
		final Z7Account account = assertAccount(accountId);
		// messageId and position are final so the anonymous Runnable can capture them;
		// stopDownload runs inside runAsSelf.
		ClientConfigurationManager.runAsSelf(new Runnable() {
			@Override
			public void run() {
				account.getAttachmentDownloader().stopDownload(messageId, position);
			}
		});
    }
    
    // -------------------------------------------------------------------------
    
    public void downloadMailContentAttachments( int accountId, int messageId ) throws RemoteException {
		Utils.logIpc( TAG, "downloadMailContentAttachments account:" + accountId + " messageId:" + messageId );
		
		mClientConfigurationManager.assertHasValidClientId();
		
		// Only the checks matter here; the returned account is not needed, since
		// downloadMailAttachment looks it up again.
		assertAccount(accountId);
		
		String[] projection = new String[] { "pos", "content_id", "status" };
		// Attachments with a content id that are not downloaded yet (status 5)
		String selection = "email_id=" + messageId + " AND content_id IS NOT NULL AND NOT status=5";

		// Rows come back ordered by pos, so downloads are requested in attachment order; messageId
		// is concatenated into the selection as an int.
		Cursor attachmentCursor = m_service.getContentResolver().query( Z7Content.Attachment.CONTENT_URI, projection,	selection, null, "pos ASC" );

		if ( attachmentCursor != null ) {
			try {
				while ( attachmentCursor.moveToNext() ) {    			
					// Column 1 is content_id from the projection; the internal path is built from
					// the account, the message and the content id.
					File attaPath = UnsharedCommon.getInternalAttachmentPath( m_context.getContext(), accountId, messageId, attachmentCursor.getString( 1 ) );
					
					// mkdirs creates this path and any missing parents as directories; a false
					// result, as when the directory already exists, is ignored.
					attaPath.mkdirs();
					// Column 0 is pos, the position index that downloadMailAttachment expects.
					int pos = attachmentCursor.getInt( 0 );
					downloadMailAttachment( accountId, messageId, pos, attaPath.getPath() );
				}
			} finally {
				attachmentCursor.close();
			}
		}
    }


    // -------------------------------------------------------------------------
    private void notifyDownloadingMailBodyFailed( CallbackHandler mCallbacks, long messageId, String contentType, Z7Result result )
    {
        // Failure and progress notices share callback code 68. A receiver tells them apart by the
        // errorCode key, which is set only here, versus the isDownloading and sizeChanged keys.
        Bundle b = new Bundle();
        b.putLong( "messageId", messageId );
        b.putString( "contentType", contentType );
        b.putInt("errorCode", result.getValue());
        
        mCallbacks.dispatchCallback( mCallbacks.obtain( 68, 0, 0, null, b ), 0 );
    }
	// -------------------------------------------------------------------------
    private void notifyDownloadingMailBody( CallbackHandler mCallbacks, long messageId, boolean isDownloading, boolean sizeChanged, String contentType)
    {
        // downloadMailBody sends isDownloading=true and sizeChanged=false before any request. The
        // listener sends sizeChanged=true after each stored chunk, with isDownloading true only
        // when another chunk follows.
        Bundle b = new Bundle();
        b.putBoolean( "isDownloading", isDownloading );
        b.putBoolean("sizeChanged", sizeChanged);
        b.putLong( "messageId", messageId );
        b.putString( "contentType", contentType );
        
        mCallbacks.dispatchCallback( mCallbacks.obtain( 68, 0, 0, null, b ), 0 );
    }
    
    // -------------------------------------------------------------------------

	public void cancelDownloadMailBody(int accountId, long messageId,
			int taskId) throws RemoteException {
		Utils.logIpc( TAG, "[IPC] cancelDownloadMailbody accountId=" + accountId
				+ " messageId" + messageId + " taskId=" + taskId );
		mClientConfigurationManager.assertHasValidClientId();

		// A taskId of -1, the value downloadMailBody returns when the mail is missing, means there
		// is nothing to cancel; in that case no account check runs.
		if (taskId != -1) {
			Z7Account account = assertAccount(accountId);
			TaskManager taskManager = account.getServiceContext()
					.getTaskManager();

			// cancel returns null when the task is already done; only a returned task is completed
			// with Z7_E_CANCELED through doDone.
			SDTask task = taskManager.cancel(taskId);
			
			if (task != null) {
				taskManager.doDone(task, Z7Result.Z7_E_CANCELED);
				Z7Logger.v(TAG, "cancelling task " + task);
			} else {
				Z7Logger.v(TAG, "task #" + taskId + " already done");
			}
		}
	}

	/**
	 * Handles the end of each body-download chunk. Each instance carries how many not-ready
	 * retries came before it, so the count survives resubmission without any shared state.
	 */
	private class BodyDownloadTaskListener implements CoreTaskListener {

		/**
		 * With 2, a chunk is tried at most three times: first with count 0, then retries with
		 * counts 1 and 2, each 15 seconds after the last. A third not-ready result is reported as
		 * a failure.
		 */
		public static final int MAX_NOT_READY_RETRIES = 2;
		public static final long NOT_READY_RETRY_DELAY = 15 * 1000L;

		private final int mNotReadyRetryCount;

		private BodyDownloadTaskListener() {
			this(0);
		}

		private BodyDownloadTaskListener(int retryCount) {
			mNotReadyRetryCount = retryCount;
		}

		@Override
		public void taskFinished(SDTask task, Z7Result res) {

			// The listener reads its inputs back from the finished task under fixed keys: 14
			// native id, 15 message id, 4 offset, 5 chunk size, 16 content type and 13 data info.
			// Retries and the next chunk resubmit them unchanged.
			Z7Account account = task.getAccount();
			Z7SyncItemIdentifier nativeId = (Z7SyncItemIdentifier) task
					.get(14);
			long messageId = (Long) task.get(15);
			int offsetInBytes = task.getInt(4, 0);
			int chunkSize = task.getInt(5, 0);
			String contentType = task.getString(16);

			Z7PartialSyncDataInfo dataInfo = (Z7PartialSyncDataInfo) task
					.get(13);
			LegacyTaskExecutor taskManager = account.getTaskExecutor();
			
			ClientContext context = account.getServiceContext();
			
			// The email URI carries the account's client id; both the body read and the body
			// update below use it.
			Uri contentUriWithClientIdArg = Z7Content.Emails
					.getUri(account.getClientId());
			
			if (Z7Result.Z7_FAILED(res)) {
				if (Z7Result.Z7_E_NOT_READY.equals(res)) {
					if (mNotReadyRetryCount < MAX_NOT_READY_RETRIES) {
						// Retry after a delay
						Z7Logger.w( TAG,
										"FAILED to download body because remote endpoint was not ready, retrying after delay.");
						// The retry reuses the same offset and chunk size with a fresh output
						// stream, keeps the full-download flag from key 12, and bumps the retry
						// count by one.
						BodyDownloadTaskListener l = new BodyDownloadTaskListener(
								mNotReadyRetryCount + 1);
						taskManager.submitDownloadMailBodyTask(
								new java.io.ByteArrayOutputStream(), account,
								messageId, nativeId, dataInfo, offsetInBytes,
								chunkSize, task.getBoolean(12, false), contentType, l,
								NOT_READY_RETRY_DELAY);
					
					} else {
						// Fail and abort
						notifyDownloadingMailBodyFailed(context.getCallbackHandler(), messageId, contentType, res);
						Z7Logger.e( TAG, "FAILED to download body after " + MAX_NOT_READY_RETRIES
								+ " retries. Aborting.");
					}
				} else {
					// Any failure other than not-ready is reported at once, without a retry.
					notifyDownloadingMailBodyFailed(context.getCallbackHandler(), messageId, contentType, res);
					Z7Logger.e( TAG, "FAILED to download body: " + res);
				}
			} else {
				Z7Logger.v( TAG, "taskFinished, readmore");

				// Key 7 holds attachment metadata that arrived with this chunk. Each entry is
				// matched to its row by email id and file name, and all updates are applied in one
				// batch.
				List<Z7SyncAttachment> attachments = (List<Z7SyncAttachment>) task
						.get(7);
				if (attachments != null) {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					String where = "email_id=? AND file_name=?";
					for (Z7SyncAttachment attachment : attachments) {
						ContentValues values = new ContentValues();
						values.put("content_id",
								attachment.getContentId());
						values.put("uri",
								attachment.getContentUri());

						Z7PartialSyncDataInfo attDataInfo = attachment
								.getDataInfo();
						values.put("est_size",
								attDataInfo.getEstSize());
						values.put("size",
								attDataInfo.getFullSize());

						// Status 5 is written only for attachments already downloaded; for the
						// others, the stored status is left as it is.
						if (attachment.getIsDownloaded())
							values.put("status",
									5);
						ContentProviderOperation cpo = ContentProviderOperation
								.newUpdate(Z7Content.Attachment.CONTENT_URI)
								.withValues(values)
								.withSelection(
										where,
										new String[] {
												String.valueOf(messageId),
												attachment.getFilename() })
								.build();
						operations.add(cpo);
					}
					// A failed batch is only logged, so the body is still stored and the callback
					// still fires.
					try {
						m_context
								.getContext()
								.getContentResolver()
								.applyBatch("com.valrevio.Z7.provider.email",
										operations);
					} catch (Exception e) {
						Z7Logger.e( TAG, "Update attachment failed", e);
					}

				}

				// Append to the existing body
				String appendResult = task.getString(17,
						null);
				// When the task carries no decoded string under key 17, the raw bytes under key 6
				// are decoded as UTF-16LE.
				if (appendResult == null) {
					ByteArrayOutputStream result = (ByteArrayOutputStream) task
							.get(6);
					appendResult = TextUtil.getUTF16LEString(result
							.toByteArray());
				}
				// The body counts as partial while the value under key 11 exceeds the offset.
				// Example: 10000 under key 11 with an offset of 4096 gives true, and a
				// full-download request then chains another chunk.
				boolean bodyPartial = task.getInt(11, 0) > offsetInBytes;
				boolean downloadFullBody = task.getBoolean(
						12, false); 
				try {
					// contentType must be non-null here; a null throws NullPointerException, which
					// the catch below logs, and the row update is skipped.
					boolean html = contentType.equals("text/html");
					String bodyCol = html ? "html_body"
							: "body";

					// Both the account id and the message id go into the selection, so only this
					// account's row is read and updated.
					String where = "account_id="
							+ account.m_id + " AND _id"
							+ "=" + messageId;
					ContentResolver contentResolver = m_service
							.getContentResolver();

					// Retrieve body
					String body = null;
					Cursor query = null;

					try {
						query = contentResolver.query(
								contentUriWithClientIdArg,
								new String[] { bodyCol }, // Columns
								where, null, null);
						// If no row matches, body stays null and the new text is stored on its
						// own.
						if (query.moveToFirst())
							body = query.getString(0);
					} finally {
						if (query != null)
							query.close();
					}

					// Set new body
					ContentValues values = new ContentValues();
					
					// A Z7FetchItemTask replaces the column with the new text, and only when its
					// own content type equals the requested one, ignoring case. Every other task
					// appends the new text to what is stored.
					if(task instanceof Z7FetchItemTask){
					    Z7FetchItemTask fetchItemtask = (Z7FetchItemTask)task;
					    if(fetchItemtask.getContentType().equalsIgnoreCase(contentType)){
					        values.put(bodyCol,  appendResult);   
					    }					    
					}else{					    
					    values.put(bodyCol, body == null ? appendResult : (body + appendResult));
					}
					

					// The missing flags are cleared only once the last chunk is in; an HTML body
					// also sets message_content_type to text/html.
					if (!bodyPartial) {
						if (html) {
							values.put("missing_html_body",	0);
							values.put("message_content_type", "text/html");
						} else {
							values.put("missing_body", 0);
						}
					}

					contentResolver.update(contentUriWithClientIdArg, values, where, null);
				} catch (Exception e) {
					Z7Logger.e( TAG, "Failed to update downloaded mail body", e);
				}

				// sizeChanged is true after every stored chunk; isDownloading tells the client
				// whether a follow-up chunk is about to be requested.
				notifyDownloadingMailBody(context.getCallbackHandler(), messageId, 
						downloadFullBody && bodyPartial, true, contentType);

				// More to download?
				if (downloadFullBody && bodyPartial)
				{
					Z7Logger.v( TAG, "Submitting next chunk download");
					// The next chunk gets a fresh listener, so its not-ready retry count starts
					// again at 0; the offset and chunk size come from this task.
					BodyDownloadTaskListener l = new BodyDownloadTaskListener();
					taskManager.submitDownloadMailBodyTask(
							new ByteArrayOutputStream(), account, messageId,
							nativeId, dataInfo, offsetInBytes, chunkSize,
							true, contentType, l);
				}
			}
		}
	}

	/**
	 * Downloads the message body fully or partially.
	 * 
	 * @param accountId
	 * @param messageId
	 * @param sizeLimit the maximum amount of bytes to be downloaded
	 * @param allOfIt whether to keep downloading chunks until the whole body is retrieved
	 * @param contentType
	 * @throws RemoteException
	 */
	public int downloadMailBody( int accountId, long messageId, int sizeLimit, boolean allOfIt, String contentType )
	    throws RemoteException
	{
		Utils.logIpc( TAG, "downloadMailBody accountId=" + accountId + " messageId=" + messageId 
				+ " chunkSize:" + sizeLimit + " downloadFully=" + allOfIt + " contentType=" + contentType );
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);			
		
		// The client is told the download started before the mail is looked up, so a start notice
		// comes even when -1 is then returned.
		notifyDownloadingMailBody( account.getServiceContext().getCallbackHandler(), messageId, true, false, contentType);
		
		// The mail comes from the data store registered under 256; messageId is narrowed to int
		// for the lookup.
		Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore) account.getCache().getDataStore((short) 256);
		Z7EmailData mail = dataStore.getMail((int) messageId);
		
		int result;
		
		// Request download
		if(mail == null){
		    Z7Logger.w( TAG, "Can't download mail body because mail is null" );
		    result = -1;
		}else{
		    Z7SyncItemIdentifier nativeId = dataStore.getNativeId(mail);
	        
	        // For plain text, the download starts past what is already stored, at two bytes per
	        // character to match the UTF-16LE decoding of chunks. Example: a stored 1500-character
	        // body gives an offset of 3000 bytes. Other content types, and a null body, start at
	        // 0.
	        int currentSize = 0;
	        if (contentType.equals( "text/plain") && mail.getBody() != null ) {
	            currentSize = mail.getBody().length() * 2;
	        }
	        BodyDownloadTaskListener l = new BodyDownloadTaskListener();
	        LegacyTaskExecutor taskManager = account.getTaskExecutor();
	        // -1 signals a missing mail; otherwise the executor's result is returned to the client
	        // unchanged.
	        result = taskManager.submitDownloadMailBodyTask(
	                new java.io.ByteArrayOutputStream(), account, messageId,
	                nativeId, mail.getBodyInfo(), currentSize,
	                sizeLimit, allOfIt, contentType, l);
		}
		
		
		return result;
	}
    
    // -------------------------------------------------------------------------
    
    public void setAccountParameters( int accountId, AccountParameters params ) throws RemoteException
    {
		Utils.logIpc( TAG, "setAccountParameters params=" + params );
		mClientConfigurationManager.assertHasValidClientId();		
		
		final Z7Account account = assertAccount(accountId);
		
		// Apply nickname if provided
		if ( params.nickname != null ) 
		{
			// The nickname is set inside runAsSelf and its result is only logged, so a false
			// result does not stop the updates that follow.
			ClientConfigurationManager.runAsSelf(new Runnable() {
				public void run() {
					boolean result = account.setNickname(params.nickname);
					Z7Logger.i(TAG, "nickname updated for account " + accountId + " with result:" + result);
				}
			});
		}
		
		// Check preferences that require synchronization with engine DB
		boolean truncDays = params.truncationDays != null;   	
		boolean truncSize = params.truncationSize != null;
		// Truncation days and size go to the settings mediator and, when changed, are sent with a
		// setting sync task; the Boolean and string preferences below take a separate local path.
		if ( truncDays || truncSize ) {
			boolean syncSettings = false;
			int maxAge = -1;
			boolean pruneNow = false;
			
			LegacyTaskExecutor taskManager = account.getServiceContext().getTaskExecutor();
			Z7SettingsMediator mediator = account.getSettingsMediator((short) 256);
			if ( truncDays ) {
				// getOldValue returns -1 when nothing usable is stored, so any new value other
				// than -1 counts as a change.
				int oldTruncDays = getOldValue(mediator, 1);
				syncSettings = setIntegerSettingValue(syncSettings, mediator, 1, 
						params.truncationDays, oldTruncDays);
				maxAge = params.truncationDays;
				// Pruning is scheduled whenever truncationDays is given, even when it equals the
				// stored value.
				pruneNow  = true;    			
			}
			if ( truncSize ) {
				int oldTruncSize = getOldValue(mediator, 2);
				// The earlier result is passed in and ORed, so a change to either setting triggers
				// the sync. Example: days changed and size unchanged gives true, and one sync task
				// carries the mediator.
				syncSettings |= setIntegerSettingValue(syncSettings, mediator, 2, 
						params.truncationSize, oldTruncSize);
			}
			if (syncSettings) {
				Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
				dirtyMediators.add(mediator);

				taskManager.submitSettingSyncTask(dirtyMediators);
			}
			
			if ( pruneNow ) {
				pruneOldItemsNow(account, maxAge);
			}
		}
		
		// Check prefs
		Z7DBPrefsEditor accountPrefs = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), accountId, assertClientContext().getClientId()).edit();
		
		// Each non-null Boolean is written and flagged, while a null leaves the stored value
		// untouched. The editor is committed only if at least one value was put. Example: only
		// savePassword=false writes checkbox_save_password and commits.
		boolean prefsChanged = setBooleanPreference(accountPrefs, params.loginAutomatically, "checkbox_auto_sign_in");
		prefsChanged |= setBooleanPreference(accountPrefs, params.savePassword, "checkbox_save_password");
		prefsChanged |= setBooleanPreference(accountPrefs, params.signinInvisible, "checkbox_invisible_sign_in");
		
		// The autosync mode and interval are stored as the strings given, and either one alone is
		// enough to force a commit.
		if (params.autosyncMode != null) {
			prefsChanged = true;
			accountPrefs.putString("autosync_mode", params.autosyncMode);
		}
		
		if (params.autosyncInterval != null) {
			prefsChanged = true;
			accountPrefs.putString("autosync_pull_interval", params.autosyncInterval);
			
		}
		
		if ( prefsChanged ) {
			accountPrefs.commit();
		}				
    }

    private void pruneOldItemsNow( Z7Account account, int maxAge ) {
    	// The prune is queued on the task manager with a delay rather than run inline, so
    	// setAccountParameters returns without waiting for it.
    	SDTask pruneTask = new SDTask( SDTask.Type.PRUNE_DATA, account );
        pruneTask.setConnectionMode( 0 );
        account.getServiceContext().getTaskManager().submitTaskDelayed( pruneTask, 30000L); // Start prune after 30 seconds    		
    }

	/**
	 * Writes to the mediator only when the new value differs from the old one, and returns true in
	 * that case; otherwise it returns the incoming flag unchanged. It is called for setting keys 1
	 * and 2 alike.
	 */
	private boolean setIntegerSettingValue(boolean syncSettings,
			Z7SettingsMediator mediator, int z7MailSettingMaxAge,
			Integer truncationDays, int oldTruncDays) {
		if ( truncationDays.intValue() != oldTruncDays ) {
			mediator.setValue(0, z7MailSettingMaxAge, truncationDays, false);
			syncSettings = true;
		}
		return syncSettings;
	}

	/**
	 * A missing value and a non-Integer value both yield -1, because instanceof is already false
	 * for null.
	 */
	private int getOldValue(Z7SettingsMediator mediator, int z7MailSettingMaxAge) {
		Object oldValue = mediator.getLatestValue(0, z7MailSettingMaxAge, false);
		int oldTruncDays = -1;
		if ( oldValue != null && oldValue instanceof Integer ) {
			oldTruncDays = ((Integer) oldValue).intValue();
		}
		return oldTruncDays;
	}

	/** Returns true if a pref value was saved */
    private boolean setBooleanPreference( Z7DBPrefsEditor prefs, Boolean value, String preferenceName ) {
    	boolean prefsChanged = false;
		if ( value != null ) {
			prefsChanged = true;
			prefs.putBoolean(preferenceName, value);
		}
		
		return prefsChanged;
    }
    
   
    
    // -------------------------------------------------------------------------
    
    public void removeAccount( int accountId ) throws RemoteException
    {
		Utils.logIpc( TAG, "removeAccount accountId=" + accountId );
		mClientConfigurationManager.assertHasValidClientId();
		
		// Any RuntimeException from assertAccount or remove falls back to a temporary account in
		// AccountFactory with the same id; if none matches, the original exception is rethrown
		// unchanged.
		try {
			Z7Account account = assertAccount(accountId);
			account.remove();
		} catch (RuntimeException ex) {
			// Fall back to a temporary EAS account with this id, if there is one
			AccountFactory.RelayLoginNotificationInfoWrapper relayLoginWrapper = AccountFactory.getTempAccount(accountId);
			if (relayLoginWrapper != null && relayLoginWrapper.getEasAccount() != null
				&& relayLoginWrapper.getEasAccount().getAccountId() == accountId)
			{
				relayLoginWrapper.getEasAccount().remove();
			} else {
				throw ex;
			}
		}
    }
    
    // -------------------------------------------------------------------------
    

    public void refreshData( int accountId ) throws RemoteException
    {
		Utils.logIpc( TAG, "refreshData accountId=" + accountId );
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);
		account.refresh();
    }
    
    // -------------------------------------------------------------------------
    
    public int getServiceState( int accountId, int contentId, boolean is_internal ) throws RemoteException
    {
		
		Utils.logIpc( TAG, "getServiceState accountId=" + accountId + " contentId=" + contentId + " isInternal=" + is_internal );
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);
		// Both states are read on every call for the log, and only one is returned; contentId is
		// narrowed to short for the internal state.
		int int_state = account.getServiceState((short) contentId);
		int am_state = account.getServiceStateExternal(contentId);
	
		Z7Logger.v( TAG, "getServiceState int:" + int_state + " am:" + am_state );
		
		return is_internal ? int_state : am_state;
    }
    
    public void updateFolderSyncModes( int accountId, final Map newFolderSyncModes ) throws RemoteException {        
		Utils.logIpc( TAG,  "updateFolderSyncModes accountId=" + accountId + " newFolderSyncModes=" + newFolderSyncModes);
		mClientConfigurationManager.assertHasValidClientId();
		
		final Z7Account account = assertAccount(accountId);
		// The untyped map is passed as given to the account, inside runAsSelf.
		ClientConfigurationManager.runAsSelf(new Runnable() {
			public void run() {
				account.updateEmailFolderSyncMode(newFolderSyncModes);
			}
		});
    }
    
    public boolean isExtraFeatureAvailable( int accountId,int contentId,String feature ) throws RemoteException
    {
		Utils.logIpc( TAG, "isExtraFeatureAvailable accountId=" + accountId + " contentId=" + contentId + " feature=" + feature);
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);
		
		// contentId is narrowed to short, so values outside the short range wrap; for example
		// 65792 becomes 256.
		return account.isExtraFeatureAvailable(feature, (short) contentId);
    }

    public Intent getPolicyIntent(Bundle bundle)
    {
		// Only the two literal request names, spelled exactly as in these strings, return an
		// intent; any other value, or a missing extra, yields null. No client-id check runs here.
		String requestedIntent = bundle.getString("extra_requested_intent");
		
		Utils.logIpc( TAG, "getPolicyIntent " + requestedIntent );
		
		return "requset_device_admin_intent".equals( requestedIntent ) ? SecurityPolicyFactory.getSecurityPolicy( m_service.getApplicationContext() ).getDeviceAdminIntent( bundle ) :
			"requset_device_password_intent".equals( requestedIntent ) ? SecurityPolicyFactory.getSecurityPolicy( m_service.getApplicationContext() ).getEnterDevicePasswordIntent( bundle ) : null;
    }

    public void acknowledgeSecurityApplied( int accountId )
    {
		Utils.logIpc( TAG, "acknowledgeSecurityApplied for accountId " + accountId );
		
		//check whether the account is already created and close to be set up
		EASAccount easAccount = null;
		RelayLoginNotificationInfo relayLoginNotificationInfo = null;
		// Exceptions for a missing, unset or foreign account are swallowed so that a temporary
		// account from AccountFactory can be tried next; a registered non-EAS account also falls
		// through to that lookup.
		try {
			Z7Account z7Account = assertAccount(accountId);
			if (z7Account instanceof EASAccount) {
				easAccount = (EASAccount) z7Account;
			}
		} catch (Exception accNotFound) {
			//do nothing
		}

		if (easAccount == null) {
			AccountFactory.RelayLoginNotificationInfoWrapper relayLoginWrapper = AccountFactory.getTempAccount(accountId);
			if (relayLoginWrapper != null) {
				easAccount = relayLoginWrapper.getEasAccount();
				relayLoginNotificationInfo = relayLoginWrapper.getRelayLoginNotificationInfo();
			}
		}
		// relayLoginNotificationInfo stays null for a registered account and is set only from the
		// temporary wrapper; when no EAS account is found, nothing is submitted.
		if (easAccount != null) {
			Z7DownloadPoliciesTask z7DownloadPoliciesTask = new Z7DownloadPoliciesTask(relayLoginNotificationInfo, easAccount.getEasEventHandler(), true);
			z7DownloadPoliciesTask.submit();
		}
    }

    public void searchMailRecipient( String s ) throws RemoteException
    {
		Utils.logIpc( TAG, "searchMailRecipient string=" + s );
		assertClientContext().getContactSearchManager().doSearchMailRecipient(s);
		Z7Logger.v( TAG, "Search submitted. " + s );
    }
    
    // -------------------------------------------------------------------------
    
    public Uri insertDraft( com.pelvitec.Z7.common.Z7EmailData data ) throws RemoteException {
    	Utils.logIpc( TAG, "insertDraft, data=" + data );
    	ContentValues cv = data.values;
    	// account_id must be present in the values: getAsInteger otherwise returns null, and
    	// unboxing it throws NullPointerException. assertAccount then runs the client and
    	// ownership checks.
    	int accountId = cv.getAsInteger("account_id");
    	Z7Account account = assertAccount(accountId);
    	// Drafts are stored in the special folder 4
    	cv.put("folder_id", getLocalFolderIdForSpecialFolder(accountId, 4));
    	
    	Uri emailUri = Z7Content.Emails.getUri(account.getClientId());
    	
    	// The insert runs with the caller's binder identity cleared, so the provider sees the
    	// service itself; finally restores that identity even when the insert throws.
    	long originalIdentity = Binder.clearCallingIdentity();
		try {
			Uri uri = m_service.getContentResolver().insert(emailUri, cv);
			return cleanUri(uri);
		} finally {
			Binder.restoreCallingIdentity(originalIdentity);
		}
    }
    
    /**
     * Rebuilds the URI from scheme, authority and path only, so any query parameters or fragment
     * are dropped before the URI goes back to the caller.
     */
    private Uri cleanUri(Uri original) {
    	return Uri.EMPTY.buildUpon()
			.scheme(original.getScheme())
			.authority(original.getAuthority())
			.path(original.getPath())
			.build();
	}

	public void updateDraft( Uri uri, com.pelvitec.Z7.common.Z7EmailData data ) throws RemoteException {
		Utils.logIpc( TAG, "updateDraft, uri=" + uri + ", data=" + data );
    	// The caller's URI is queried only to find the single email it names; the update then
    	// targets a URI rebuilt from the account's client id and the found _id.
    	Z7EmailId id = findUniqueEmailOrThrow(uri);
    	Z7Account account = assertAccount(id.getAccountId());
		// If the new values set an account_id, the caller must own that account as well.
		if (data.values.containsKey("account_id")) {
			mClientConfigurationManager.assertCallerOwnsAccount(data.values
					.getAsInteger("account_id"));
		}

		Uri clientUri = Z7Content.Emails.getUri(account.getClientId(),
				(int) id.getId());

		long originalIdentity = Binder.clearCallingIdentity();
		try {
			m_service.getContentResolver().update(clientUri, data.values, null,
					null);
		} finally {
			Binder.restoreCallingIdentity(originalIdentity);
		}
	}
	
	public void insertAttachment( Uri uri, final Z7AttachmentInfo info ) throws RemoteException {
		Utils.logIpc( TAG, "insertAttachment, uri=" + uri );
		
		mClientConfigurationManager.assertHasValidClientId();
				
		Z7EmailId id = findUniqueEmailOrThrow(uri);				
		mClientConfigurationManager.assertCallerOwnsAccount(id.getAccountId());
		
    	final ContentValues cv = info.values;
    	// email_id is taken from the resolved email and overrides any value the caller put in the
    	// attachment values.
    	cv.put("email_id", id.getId());
    	
    	ClientConfigurationManager.runAsSelf(new Runnable() {			
			@Override
			public void run() {
				m_service.getContentResolver().insert(Z7Content.Attachment.CONTENT_URI, cv);				
			}
		});
	}
	
	public void deleteAttachment( Uri uri, int attachmentId ) throws RemoteException {		
		Utils.logIpc( TAG, "deleteAttachment, uri=" + uri );
		
		mClientConfigurationManager.assertHasValidClientId();
				
		Z7EmailId id = findUniqueEmailOrThrow(uri);				
		mClientConfigurationManager.assertCallerOwnsAccount(id.getAccountId());
		
    	// Matching both the email id and the attachment id means an attachment can be deleted only
    	// through the email that owns it.
    	final String[] whereArgs = new String[] { String.valueOf(id.getId()), String.valueOf(attachmentId) };
    	
    	ClientConfigurationManager.runAsSelf(new Runnable() {			
			@Override
			public void run() {
				m_service.getContentResolver().delete(Z7Content.Attachment.CONTENT_URI, "email_id=? AND _id=?", whereArgs);				
			}
		});
	}
	
	public void deleteDraft( Uri uri ) throws RemoteException {
    	Utils.logIpc( TAG, "deleteDraft, uri=" + uri );

		mClientConfigurationManager.assertHasValidClientId();
		
    	final Z7EmailId id = findUniqueEmailOrThrow(uri);
    	mClientConfigurationManager.assertCallerOwnsAccount(id.getAccountId());
    
    	ClientConfigurationManager.runAsSelf(new Runnable() {			
			@Override
			public void run() {
				// The row is deleted by _id alone on the shared emails URI; the ownership check
				// above is what restricts it.
				m_service.getContentResolver().delete(Z7Content.Emails.CONTENT_URI, "_id=" + id.getId(), null);
			}
		});
	}
	
	public int sendMessage( Uri uri ) throws RemoteException {
		Utils.logIpc( TAG, "sendMessage, uri=" + uri );
    	
		// The email is resolved before any caller check; assertAccount then checks the client id,
		// setup and ownership.
		final Z7EmailId id = findUniqueEmailOrThrow(uri);
		Z7Account account = assertAccount(id.getAccountId());
		
		// The outbox is the special folder 2
		final int outboxFolderId = getLocalFolderIdForSpecialFolder(id.getAccountId(), 2);
		// getLocalFolderIdForSpecialFolder returns -1 when the account has no such folder, so zero
		// or a negative id means there is no outbox.
		if (outboxFolderId <= 0)
			throw buildException("Could not locate outbox for account " + id.getAccountId());
		
    	final Uri completeUri = Z7Content.Emails.getUri(account.getClientId(), id.getId());

    	// Move the draft into the outbox under the service's own identity
    	long originalCallingId = Binder.clearCallingIdentity();
		try {
			ContentValues cv = new ContentValues();
			cv.put("folder_id", outboxFolderId);
			
			// Exactly one row must change. A count of 0, as when the draft no longer exists,
			// throws, and finally still restores the identity.
			int result = m_service.getContentResolver().update(completeUri, cv, "_id=" + id.getId(), null);
			if (result != 1)
				throw buildException("Could not move draft to outbox for sending");
		} finally {
			Binder.restoreCallingIdentity(originalCallingId);
		}
    	        
        TaskManager taskManager = account.getServiceContext().getTaskManager();
        // A PENDING_ADD task carries the message id under 10008 and 2 under 10007; its token is
        // the value sendMessage returns.
        SDTask t = new SDTask(SDTask.Type.PENDING_ADD, account);
        t.put(10008, (int)id.getId());
        t.put(10007, 2);
        t.put(10006, (short) 256);
        
        taskManager.submitTask(t);       
        
        return t.getToken();
	}
	
	/**
	 * The no-argument RemoteException is used, so the message travels as the cause, a
	 * RuntimeException.
	 */
	private RemoteException buildException(String message) {
		RuntimeException rt = new RuntimeException(message);
		
		RemoteException r = new RemoteException();
		r.initCause(rt);
		
		return r;
	}
	
	/**
	 * Accepts exactly one row: zero rows, several rows or a null cursor all end in the
	 * RemoteException below. Example: a URI matching 5 rows is rejected.
	 */
	private Z7EmailId findUniqueEmailOrThrow( Uri uri ) throws RemoteException {
    	Cursor c;
    	c = m_service.getContentResolver().query(uri, new String[] { "_id", "folder_id", "account_id" }, null, null, null);
    	if (c != null) {
    		try {
	    		if (c.getCount() == 1) {
	    			c.moveToFirst();
	    			return new Z7EmailId(c.getInt(c.getColumnIndexOrThrow("account_id")), 
	    					c.getInt(c.getColumnIndexOrThrow("folder_id")), 
	    					c.getInt(c.getColumnIndexOrThrow("_id")));
	        	}
    		} finally {
    	    	c.close();
    		}
       	}
		throw buildException("Could not find unique email at uri: " + uri);
	}
	
	/**
	 * When several folders share the special id, the first row returned wins; -1 means none was
	 * found.
	 */
	private int getLocalFolderIdForSpecialFolder(int accountId, int specialFolderId) {
		int localFolderId = -1;
		
		String[] projection = { "_id" };
		String where = "account_id=" + accountId + " AND " +
							"special_id=" + specialFolderId;

		Cursor c = m_service.getContentResolver().query(Z7Content.Folders.CONTENT_URI, projection, where, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					localFolderId = c.getInt(c.getColumnIndexOrThrow("_id"));
				}
			} finally {
				c.close();
			}
		}
				
		return localFolderId;
	}
        
    public void updateItemAction( final Z7EmailId eid, final int action ) throws RemoteException
	{
    	Utils.logIpc( TAG, "updateItemAction, emailId=" + eid + ", action=" + action );
		int accountId = mClientConfigurationManager.assertHasValidClientId();		
		mClientConfigurationManager.assertCallerOwnsAccount(eid.getAccountId());
				
		// The URI is built from the id returned by assertHasValidClientId together with the email
		// id; eid's account is used only for the ownership check.
		final Uri result = Z7Content.Emails.getUri(accountId, eid.getId());
		final ContentValues cv = new ContentValues();
		cv.put("show_action", action);
		
		
		ClientConfigurationManager.runAsSelf(new Runnable() {
			public void run() {
		        int updated = m_service.getContentResolver().update(result, cv, null, null);
		        Z7Logger.d( TAG, "updateItemAction updated " + updated + " rows" );
			}
		});
		
    }
    
    /**
     * This method handles relogin by resetting the password
     * 
     */
    public int relogin( int accountId, String password ) throws RemoteException
    {
		Utils.logIpc( TAG, "relogin accountId=" + accountId );
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);
		
		// The new password is set on the account before doRelogin passes the account to
		// updateAccount and logs in.
		account.setPassword(password);        
		
		return doRelogin(account);
    }
    
    /**
     * This method re-initiates login with no password reset, and sets the m_doCerts flag true
     * 
     * @param accountId
     * @return
     * @throws RemoteException
     */
    public int reloginWithDoCerts( int accountId ) throws RemoteException
	{
		Utils.logIpc( TAG, "reloginWithDoCerts accountId=" + accountId );
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);
		// The flag is set on the in-memory account before doRelogin passes it to updateAccount and
		// logs in.
		account.m_doCerts = true;		
		
		return doRelogin( account );
	}
    
    /**
     * Updates the system data cache inside runAsSelf first, then calls login outside it; the login
     * result is returned to the client.
     */
    private int doRelogin(Z7Account account) {
		final ClientContext clientContext = assertClientContext();
		
		ClientConfigurationManager.runAsSelf(new Runnable() {
			public void run() {
				clientContext.getSystemDataCache().updateAccount(account);
			}
		});
					
		return account.login();
	}
    
    // -------------------------------------------------------------------------
   
    public void saveAccountPassword( int accountId, String pass ) throws RemoteException
    {
		mClientConfigurationManager.assertHasValidClientId();
		
		final ClientContext clientContext = assertClientContext();
		
		Z7Account account = assertAccount(accountId);
		
		// The pending-save flag is cleared even when pass is null; only a non-null pass is set on
		// the account and written to the system data cache.
		account.m_needsPasswordSave = false;
		
		if ( pass != null ) {
			account.setPassword(pass);
			clientContext.getSystemDataCache().updateAccount(account);
		}
    }
    

	// -------------------------------------------------------------------------
	
	public void contactSearchRelogin( int accountId, String password, boolean isStore ) throws RemoteException
	{
		// Only the client id and account ownership are validated here.
		mClientConfigurationManager.assertHasValidClientId();
		
		mClientConfigurationManager.assertCallerOwnsAccount(accountId);
    }
    
    
    // -------------------------------------------------------------------------
    
    public int checkContentUpdates( int accountId, int contentId, int interval) throws RemoteException
    {
		Utils.logIpc( TAG, "checkContentUpdates accountId=" + accountId + " contentId=" + contentId + " mode=" + interval );
		mClientConfigurationManager.assertHasValidClientId();
		
		Z7Account account = assertAccount(accountId);
		
		// contentId is narrowed to short. A null data store only skips the waiting flag, the
		// update check is submitted either way, and its token is returned.
		Z7ClientSyncDataStore ds = account.getCache().getDataStore((short) contentId);
		if ( ds != null ) {
			ds.setWaitingForUpdates(true);
		}
		LegacyTaskExecutor taskManager = account.getTaskExecutor();
		int token = taskManager.submitCheckForUpdates(account, (short) contentId, interval, null);		
    
		return token;
    }
        
    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------
    
    /**
     * Returns the account with the given id after checking that it exists, has
     * completed its initial setup and belongs to the calling client.
     * 
     * @param accountId
     * @return
     */
    private Z7Account assertAccount( int accountId )
    {
	ClientContext clientContext = assertClientContext();

	SystemDataCache sdc = clientContext.getSystemDataCache();
	// The checks run in a fixed order, each throwing RuntimeException: missing cache, unknown id,
	// setup not completed, then ownership. removeAccount and acknowledgeSecurityApplied catch
	// these exceptions to fall back to a temporary account.
	if ( sdc == null )
	    throw new RuntimeException( "service is not yet initialized" );

	Z7Account account = sdc.getAccountById(accountId);

	if ( account == null ) {
	    throw new RuntimeException( "account id not found" );
	}
	
	if ( !account.isInitialSetupCompleted() ) 
		throw new RuntimeException( "account not initialized" );
	
	mClientConfigurationManager.assertCallerOwnsAccount(accountId);

	return account;
    }
  
    /**Checks if the client have valid id assigned and returns ClientContext for this client.
     * 
     * @return
     */
    private ClientContext assertClientContext() {
    	// assertHasValidClientId either throws or returns the client id; the context looked up for
    	// that id is returned without a null check.
    	int clientId = mClientConfigurationManager.assertHasValidClientId();
    	ClientContext clientContext = m_clientContextManager.getClientContext(clientId);
		return clientContext;
	}

    public void disablePush(int accountId, boolean disconnectNow) throws RemoteException {

	Utils.logIpc( TAG, "disablePush accountId=" + accountId + " disconnectImmediately=" + disconnectNow);
	mClientConfigurationManager.assertHasValidClientId();

	// An accountId of 0 returns after the client check without doing anything; other ids
	// disconnect and then broadcast the new status.
	if (accountId != 0) {
	    Z7Account account = assertAccount(accountId);
	    account.getEndpointState().disconnect(disconnectNow);

	    account.broadcastStatusUpdated();
	}
    }

    public void enablePush(int accountId) throws RemoteException 
    {
	Utils.logIpc( TAG, "enablePush accountId=" + accountId );
	mClientConfigurationManager.assertHasValidClientId();

	// Uses the same 0 guard as disablePush; connect is followed by a status broadcast.
	if (accountId != 0) {
	    Z7Account account = assertAccount(accountId);
	    account.getEndpointState().connect();
	    account.broadcastStatusUpdated();
	}
    }

	/**
	 * Clear old search results and base UI.
	 */
	public void clearSearchResults() throws RemoteException
	{
		Utils.logIpc( TAG, "[IPC] clearSearchResults" );
		assertClientContext().getContactSearchManager().clearSearchResults();
	}

	public Uri createMeetingResponse(int accountId, long originalItemId, int folderId,
			int responseId, String responseBody) throws RemoteException{
		Utils.logIpc( TAG, "[IPC] createMeetingResponse: accountId = " + accountId + " messageId = " + originalItemId
				+ " action = " + responseId + " subject = " + responseBody );	
		
		int clientId = mClientConfigurationManager.assertHasValidClientId();
		Z7Account account = assertAccount(accountId);
		// The draft folder id may be -1 when the account has no drafts folder; it is passed to the
		// account as it is.
		int draftFolderId = getLocalFolderIdForSpecialFolder(accountId, 4);
		ContentValues cv = account.createMeetingResponse(draftFolderId, (int)originalItemId, responseId, responseBody);
		Uri uri = null;
		// A null from the account means no response is stored, and null goes back to the caller.
		if (cv != null) {
			long originalIdentity = Binder.clearCallingIdentity();
			try {
				uri = m_service.getContentResolver().insert(
						Z7Content.Emails.getUri(clientId), cv);
				uri = cleanUri(uri);
			} finally {
				Binder.restoreCallingIdentity(originalIdentity);
			}
		}
		return uri;		 		
	}
	
	/**
	 * Both checks run under the caller's identity; only the provider work runs inside runAsSelf.
	 */
	public void setExtra(final Z7EmailId email, final String key, final String value) throws RemoteException {
		mClientConfigurationManager.assertHasValidClientId();
		mClientConfigurationManager.assertCallerOwnsAccount(email.getAccountId());
		
		ClientConfigurationManager.runAsSelf(new Runnable() {			
			@Override
			public void run() {
				setExtraInternal(email, key, value);				
			}
		});
	}
	
	private void setExtraInternal(Z7EmailId email, final String key, final String value) {
		// Create selection parameters used for selecting existing extras of the matchin emailId + key
		final String[] selectionArgs = new String[] { String.valueOf(email.getId()), key };
		
		// A null value deletes any extra stored for this email and key.
		if (value == null) {
			m_service.getContentResolver().delete(Z7Content.EmailExtra.CONTENT_URI, EMAIL_EXTRA_SELECTION, selectionArgs);			
		} else {
			// We need the old value first	
			String[] projection = new String[] { "value" };
			Cursor cursor = m_service.getContentResolver().query(Z7Content.EmailExtra.CONTENT_URI, projection, EMAIL_EXTRA_SELECTION, selectionArgs, null);
			
			String oldValue = null;
			boolean exists = false;
			if (cursor != null) {
				try {
					exists = cursor.moveToNext();
					if (exists) {
						oldValue = cursor.getString(0);						
					}
				} finally {
					cursor.close();
				}
			}
			
			// An unchanged value causes no write. If the row exists it is updated through the same
			// selection; otherwise a new row is inserted with email_id and key along with value.
			if (!value.equals(oldValue)) {
				ContentValues cv = new ContentValues();
				cv.put("value", value);
				
				if (exists) {					
					m_service.getContentResolver().update(Z7Content.EmailExtra.CONTENT_URI, cv, EMAIL_EXTRA_SELECTION, selectionArgs);
				} else {
					cv.put("email_id", email.getId());
					cv.put("key", key);
					m_service.getContentResolver().insert(Z7Content.EmailExtra.CONTENT_URI, cv);
				}
			}
		}
		
	}

	@Override
	public void updateFolders(int accountId, final UpdateFoldersCallback callback) throws RemoteException {
		// Only the client id is checked before the account id test; an id of 0 or below is
		// reported to the callback as an error.
		assertClientContext();
		if (accountId > 0) {
			Z7Account account = assertAccount(accountId);
			if(account == null){
				if(callback != null){
					// The error code passed to the callback is the hashCode of the enum constant.
					ErrorResult error = new ErrorResult(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(), "Account with id=" + accountId + " not found", "");
					callback.onError(error);
				}
			}else{
				// Only EAS accounts can sync folders here. The request schedules a folder sync,
				// and its listener tells the callback whether a sync was actually performed.
				if(account.isEASScope()){			
					EASAccount easAccount = (EASAccount)account;
					
					easAccount.getEasEventHandler().scheduleFolderSync(true, null, new EasFolderSyncListener() {
						@Override				
						public void folderSyncFinished(boolean folderSyncPerformed) {			
							try {
								if (callback != null){
									callback.onFoldersUpdated(new UpdateFoldersResponse(folderSyncPerformed));
								}
							} catch (RemoteException ex) {
								// A RemoteException from the callback, as when the client process
								// has died, is logged and dropped, so the folder sync itself is
								// unaffected.
								Z7Logger.w( TAG, "Remote exception in the UpdateFoldersCallback", ex);
							}
							
						}
					});
					
				} else{
					if(callback != null){
					    ErrorResult error = new ErrorResult(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(), "Account with ID=" + accountId + " is not EAS account", "");
						callback.onError(error);
					}					
				}
			}
		}else{			
			if(callback != null){
				ErrorResult error = new ErrorResult(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(), "Account ID is 0", "");
				callback.onError(error);
			}
		}
	}
}
