/*
 * Exposes the email service's remote calls to client apps through Z7EmailStub. Most calls log
 * themselves, resolve the calling client through ClientConfigManager.requireClientId, and get the
 * account from getAccount, which throws for a missing, unknown or not-ready account and checks
 * ownership. Work then leaves by one of three routes: an SDTask submitted to the account's
 * TaskManager, a task object run through ClientConfigManager.runAsSelf, or a direct
 * ContentResolver call on email, folder, attachment or extra rows. Bulk calls split their
 * Z7EmailId arrays by account so each account gets one task. Body download progress and errors go
 * back to clients as message 68 on the account's EngineBridge.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.Z7AttachmentInfo;
import com.pelvitec.Z7.common.Z7EmailData;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7EmailStub;
import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.EmailExtras;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.ItemFactory;
import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.PendingEntry;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.task.DownloadPoliciesTask;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.mail.data.EmailData;
import com.pelvitec.setting.SettingSink;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EmailAdapter extends Z7EmailStub {
	/**
	 * Log tag for logIpc and Z7Logger; many methods pass the same text as a literal instead.
	 */
	private static final String s = "Z7EmailAdapter";

	/**
	 * Supplies the Android Context used to locate attachment files and open per-account
	 * preferences.
	 */
	final AppContext context;
	private final ServiceManager serviceManager;
	/**
	 * Source of the ContentResolver for every direct provider call and of the application context
	 * handed to PolicyFactory.
	 */
	Z7Service service;
	private Handler handler;
	/**
	 * Resolves the calling client id, checks account ownership and runs work through runAsSelf;
	 * almost every public method starts here.
	 */
	private ClientConfigManager clientConfigManager;

	/**
	 * Folder type codes grouped by category; Arrays.asList gives fixed-size lists, so add or
	 * remove throws UnsupportedOperationException.
	 */
	public static final List standardFolderTypes = Arrays.asList( new Integer[]{0, 1, 2, 3, 8} );
	public static final List sentFolderTypes = Arrays.asList( new Integer[]{5} );
	public static final List trashFolderTypes = Arrays.asList( new Integer[]{7} );
	public static final List junkFolderTypes = Arrays.asList( new Integer[]{6} );

	/**
	 * Only stores collaborators; no account, task or provider work starts until a remote call
	 * arrives.
	 */
	public EmailAdapter( AppContext context, ServiceManager serviceManager, final Z7Service service, Handler handler, ClientConfigManager clientConfigManager ) {
		this.context = context;
		this.serviceManager = serviceManager;
		this.service = service;
		this.handler = handler;
		this.clientConfigManager = clientConfigManager;
	}

	@Override
	public void updateTimestamp( int accountId, int contentId, int folderId, long id ) {
		CommonUtils.logIpc( s, "delete accountId=" + accountId + " contentId=" + contentId + " folderId=" + folderId + " _id=" + id );
		this.clientConfigManager.requireClientId();

		sendDeleteTasks( new Z7EmailId[]{new Z7EmailId( accountId, folderId, id )} );
	}

	@Override
	public void deleteEmails( Z7EmailId[] ids ) {
		CommonUtils.logIpc( s, "massDelete, email count=" + ids.length );
		this.clientConfigManager.requireClientId();
		sendDeleteTasks( ids );
	}

	/**
	 * Submits one PENDING_DELETE task per account, with that account's Z7EmailId list under key
	 * 10016. If getAccount throws for one account, tasks already submitted for earlier accounts
	 * stay submitted, and HashMap order decides which those were.
	 */
	private void sendDeleteTasks( Z7EmailId[] ids ) {
		Map emailsPerAccountMap = groupIdsByAccount( ids );
		for( Iterator it = emailsPerAccountMap.keySet().iterator(); it.hasNext(); ) {
			Integer accountId = (Integer) it.next();
			Z7Account acc = getAccount( accountId.intValue() );
			List _ids = ( List ) emailsPerAccountMap.get( accountId );
			SDTask task = new SDTask( SdTaskType.PENDING_DELETE, acc );
			task.setIntValue( 10006, 256 );
			task.setValue( 10016, _ids );
			acc.getSession().getTaskManager().submit( task );
		}
	}

	/**
	 * Buckets ids by account id and keeps their input order, duplicates included. Example: ids for
	 * accounts 3, 3, 5 give {3: [first, second], 5: [third]}.
	 */
	private Map groupIdsByAccount( Z7EmailId[] ids ) {
		Map emailsPerAccountMap = new HashMap();
		for( int n = 0; n < ids.length; n++ ) {
			int accountId = ids[ n ].getAccountId();
			// The int key is autoboxed to Integer on both get and put, so lookups hit the bucket
			// created earlier.
			List emails = ( List )emailsPerAccountMap.get( accountId );
			if( emails == null ) {
				emails = new ArrayList();
				emailsPerAccountMap.put( accountId, emails );
			}
			emails.add( ids[ n ] );
		}
		Z7Logger.fine( s, "split emails by account for mass editing, found items from " + emailsPerAccountMap.keySet().size() + " accounts" );
		return emailsPerAccountMap;
	}

	@Override
	public void sync() {
		CommonUtils.logIpc( s, "Wipe Email Data" );
		getEngine().refreshActiveAccounts();
	}

	@Override
	public void setMessageFlags( final int accountId, int sourceFolder, final long id, final int destinationFolder ) {
		CommonUtils.logIpc( s, "moveMail accountId=" + accountId + " sourceFolder=" + sourceFolder + " _id=" + id + " destinationFolder=" + destinationFolder );
		this.clientConfigManager.requireClientId();

		Z7Account acc = getAccount( accountId );
		final SDTask task = new SDTask( SdTaskType.PENDING_MOVE, acc );
		task.setValue( 10006, Short.valueOf( ( short )256 ) );
		task.setValue( 10007, Integer.valueOf( sourceFolder ) );
		task.setValue( 10008, Long.valueOf( id ) );
		task.setValue( 10013, Integer.valueOf( destinationFolder ) );
		acc.getSession().getTaskManager().submit( task );
	}

	@Override
	public void setReadState( final int accountId, final int folderId, final long id, final boolean isRead ) {
		CommonUtils.logIpc( s, "markRead accountId=" + accountId + " folderID=" + folderId + " _id=" + id + " isRead=" + isRead );
		this.clientConfigManager.requireClientId();

		sendMarkReadTasks( new Z7EmailId[]{new Z7EmailId( accountId, folderId, id )}, isRead );
	}

	@Override
	public void setEmailsRead( Z7EmailId[] ids, final boolean read ) {
		CommonUtils.logIpc( s, "massMarkRead, " + ids.length + " items, isRead=" + read );
		this.clientConfigManager.requireClientId();

		sendMarkReadTasks( ids, read );
	}

	/**
	 * Like sendDeleteTasks, but submits PENDING_CHANGE and adds the read flag as a Boolean under
	 * key 20000, so all ids of one account share one flag value.
	 */
	private void sendMarkReadTasks( Z7EmailId[] ids, boolean read ) {
		Map emailsPerAccountMap = groupIdsByAccount( ids );
		for( Iterator it = emailsPerAccountMap.keySet().iterator(); it.hasNext(); ) {
			Integer accountId = (Integer) it.next();
			Z7Account acc = getAccount( accountId.intValue() );
			TaskManager manager = acc.getSession().getTaskManager();
			List _ids = ( List ) emailsPerAccountMap.get( accountId );
			SDTask task = new SDTask( SdTaskType.PENDING_CHANGE, acc );
			task.setIntValue( 10006, 256 );
			task.setValue( 10016, _ids );
			task.setValue( 20000, Boolean.valueOf( read ) );
			manager.submit( task );
		}
	}

	@Override
	public void updateFolder( final int accId, final int fId, final long msgId, final int action ) {
		CommonUtils.logIpc( s, "handleMeetingRequestAction accountId=" + accId + " folderId=" + fId + " _id=" + msgId + " action=" + action );
		this.clientConfigManager.requireClientId();
		Z7Account acc = getAccount( accId );
		TaskManager taskManager = acc.getSession().getTaskManager();
		SDTask task = new SDTask( SdTaskType.HANDLE_MEETING_REQUEST_ACTION, acc );
		task.setValue( 10006, Short.valueOf( ( short )256 ) );
		task.setValue( 10008, Long.valueOf( msgId ) );
		task.setValue( 10007, Integer.valueOf( fId ) );
		task.setValue( 20000, Integer.valueOf( action ) );
		taskManager.submit( task );
	}

	@Override
	public void removeItem( String searchString ) {
		CommonUtils.logIpc( s, "search string=" + searchString );
		getEngine().getContactSearchManager().startSearch( searchString );
		Z7Logger.finest( s, "Search submitted. " + searchString );
	}

	@Override
	public void reset() {
		CommonUtils.logIpc( s, "stopSearch" );
		getEngine().getContactSearchManager().cancelAll();
		Z7Logger.finest( s, "stopSearch." );
	}

	@Override
	public void updateField( final int accountId, final int msgId, final int pos, final String filename ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "downloadMailAttachment; accountId=" + accountId + " msgId=" + msgId + " position=" + pos + " path=" + filename );
		this.clientConfigManager.requireClientId();
		final Z7Account account = getAccount( accountId );
		account.getSyncScheduler().downloadAttachment( account, msgId, pos, filename );
	}

	@Override
	public void queryFolderCount( final int accountId, final int messageId, final int pos ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "cancelDownloadMailAttachment accountId=" + accountId + " messageId=" + messageId + " position=" + pos );
		this.clientConfigManager.requireClientId();
		Z7Account account = getAccount( accountId );
		ClientConfigManager.runAsSelf( new AccountRangeTask( this, account, messageId, pos ) );
	}

	@Override
	public void setFolderFlags( final int accountId, final int messageId ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "downloadMailContentAttachments account:" + accountId + " messageId:" + messageId );
		this.clientConfigManager.requireClientId();
		// The result is discarded; the call only triggers getAccount's exceptions and ownership
		// check before the provider query.
		getAccount( accountId );

		final String[] contentProjection = { "pos", "content_id", "status" };
		// messageId is an int, so only digits go into the concatenated clause.
		String where = "email_id=" + messageId + " AND content_id IS NOT NULL AND NOT status=" + 5;
		Cursor cursor = service.getContentResolver().query( Attachments.attachmentsUri, contentProjection, where, null, "pos ASC" );
		if( cursor != null ) {
			try {
				while( cursor.moveToNext() ) {
					int pos = cursor.getInt( 0 );
					String path = cursor.getString( 1 );
					// Builds the local file location from the account, the message and the row's
					// content_id column.
					File attPath = Z7Helper.getAttachmentFile( context.getContext(), accountId, messageId, path );
					attPath.mkdirs();
					updateField( accountId, messageId, pos, attPath.getPath() );
				}
			}
			finally {
				cursor.close();
			}
		}
	}

	/**
	 * Error report for a body download. It shares message 68 with progress reports, and receivers
	 * can tell them apart because only this bundle has errorCode, taken from Result.getCode.
	 */
	void notifyDownloadError( EngineBridge eb, final long messageId, final String contentType, final Result result ) {
		Bundle bunlde = new Bundle();
		bunlde.putLong( "messageId", messageId );
		bunlde.putString( "contentType", contentType );
		bunlde.putInt( "errorCode", result.getCode() );
		eb.sendMessage( eb.obtainMessage( 68, 0, 0, null, bunlde ), 0 );
	}

	/**
	 * Progress report on message 68 with isDownloading and sizeChanged flags; insertRecord sends
	 * the first one with true and false.
	 */
	void notifyDownloadProgress( EngineBridge eb, final long messageId, final boolean isDownloading, final boolean sizeChanged, final String contentType ) {
		Bundle bundle = new Bundle();
		bundle.putBoolean( "isDownloading", isDownloading );
		bundle.putBoolean( "sizeChanged", sizeChanged );
		bundle.putLong( "messageId", messageId );
		bundle.putString( "contentType", contentType );
		eb.sendMessage( eb.obtainMessage( 68, 0, 0, null, bundle ), 0 );
	}


	@Override
	public void moveMessage( int accountId, long messageId, int taskId ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "[IPC] cancelDownloadMailbody accountId=" + accountId + " messageId" + messageId + " taskId=" + taskId );
		this.clientConfigManager.requireClientId();
		if( taskId != -1 ) {
			TaskManager taskManager = getAccount( accountId ).getSession().getTaskManager();
			SDTask targetTask = taskManager.cancelTask( taskId );
			if( targetTask != null ) {
				taskManager.complete( targetTask, Result.CANCELLED );
				Z7Logger.finest( s, "cancelling task " + targetTask );
			}
			else
				Z7Logger.finest( s, "task #" + taskId + " already done" );
		}
	}

	@Override
	public int insertRecord( final int accountId, final long messageId, final int size, final boolean fullDownload, final String contentType ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "downloadMailBody accountId=" + accountId + " messageId=" + messageId + " chunkSize:" + size + " downloadFully=" + fullDownload + " contentType=" + contentType );
		this.clientConfigManager.requireClientId();
		final Z7Account account = getAccount( accountId );
		final EngineBridge eBridge = account.getSession().getEngineBridge();
		notifyDownloadProgress( eBridge, messageId, true, false, contentType );
		// Data store 256 is cast to MailSyncDataStore, so anything else there throws
		// ClassCastException. messageId is narrowed to int for the lookup.
		final MailSyncDataStore emailAsm = (MailSyncDataStore)account.getServices().getDataStore( ( short )256 );
		final EmailData emailData = emailAsm.getMail( ( int )messageId );
		int taskId = -1;
		if( emailData == null ) {
			Z7Logger.warning( "Z7EmailAdapter", "Can't download mail body because mail is null" );
		}
		else {
			final SyncItemIdentifier emailItemIdentifier = emailAsm.toItemIdentifier( emailData );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int contentLength = 0;
			// Only text/plain with existing body text gets a starting length, twice the character
			// count; a 100-character body gives 200, and any other case passes 0.
			if( contentType.equals( "text/plain" ) && emailData.getBodyText() != null ) {
				contentLength = 2*emailData.getBodyText().length();
			}
			boolean loadFullContent = fullDownload;
			final String cType = contentType;
			BodyDownloadListener l = new BodyDownloadListener( this );
			taskId = account.getSyncScheduler().downloadBody( baos, account, messageId, emailItemIdentifier, emailData.getMessageType(), contentLength, size, loadFullContent, cType, l );
		}
		return taskId;
	}

	@Override
	public void setAccountParameters( final int accountId, final AccountParameters params ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "setAccountParameters params=" + params );
		this.clientConfigManager.requireClientId();
		Z7Account account = getAccount( accountId );
		if( params.nickname != null ) {
			ClientConfigManager.runAsSelf( new NicknameUpdateTask( this, account, params, accountId ) );
		}

		// truncationDays drives setting 1 and the prune, and truncationSize drives setting 2.
		boolean updateTrunStats = params.truncationDays != null;
		boolean updateSyncDays = params.truncationSize != null;
		if( updateTrunStats || updateSyncDays ) {
			LegacyTaskExecutor mailTaskManager = account.getSession().getTaskExecutor();
			boolean settingsChanged = false;
			SettingSink settings = account.getSettingsMediator( ( short )256 );
			int newDays = -1;
			if( updateTrunStats ) {
				int value = readIntSetting( settings, 1 );
				// setIntIfChanged returns true once anything has changed. Example: a stored 3 and
				// a new 7 writes 7 and sets settingsChanged to true.
				settingsChanged |= setIntIfChanged( settingsChanged, settings, 1, params.truncationDays, value );
				newDays = params.truncationDays.intValue();
			}
			if( updateSyncDays ) {
				int value = readIntSetting( settings, 2 );
				settingsChanged |= setIntIfChanged( settingsChanged, settings, 2, params.truncationSize, value );
			}
			if( settingsChanged ) {
				// Both changed settings travel in one Vector, so they are synced in one
				// submission.
				Vector t = new Vector();
				t.add( settings );
				mailTaskManager.submitSettingSync( t );
			}
			// Pruning is scheduled whenever truncationDays was supplied, even when it equals the
			// stored value.
			if( updateTrunStats ) {
				schedulePrune( account, newDays );
			}
		}

		// Preferences are scoped by account id and by the calling client's id.
		final PreferenceEditor settingsEditor = PreferencesFactory.getAccountPreferences( context.getContext(), accountId, getEngine().getClientId() ).newEditor();
		boolean changed = putBooleanIfPresent( settingsEditor, params.loginAutomatically, "checkbox_auto_sign_in" );
		changed |= putBooleanIfPresent( settingsEditor, params.savePassword, "checkbox_save_password" );
		changed |= putBooleanIfPresent( settingsEditor, params.signinInvisible, "checkbox_invisible_sign_in" );
		if( params.autosyncMode != null ) {
			settingsEditor.addString( "autosync_mode", params.autosyncMode );
			changed = true;
		}
		if( params.autosyncInterval != null ) {
			settingsEditor.addString( "autosync_pull_interval", params.autosyncInterval );
			changed = true;
		}

		if( changed ) {
			settingsEditor.commit();
		}
	}

	/**
	 * Submits a priority-0 PRUNE_DATA task through submitDelayed with a delay argument of 30000.
	 */
	private void schedulePrune( final Z7Account account, final int oldDays ) {
		SDTask pruneTask = new SDTask( SdTaskType.PRUNE_DATA, account );
		pruneTask.setPriority( 0 );
		TaskManager taskManager = account.getSession().getTaskManager();
		taskManager.submitDelayed( pruneTask, 30000L );
	}

	/**
	 * Writes only on a real difference and never clears an earlier true. Callers pass non-null
	 * newValue only, since unboxing null would throw.
	 */
	private boolean setIntIfChanged( boolean changed, SettingSink settings, int id, Integer newValue, int oldValue ) {
		if( newValue.intValue() != oldValue ) {
			settings.putValue( 0, id, newValue, false );
			changed = true;
		}
		return changed;
	}

	/**
	 * A missing or non-Integer value reads as -1. A new value of -1 therefore counts as unchanged
	 * when nothing is stored, and is not written.
	 */
	private int readIntSetting( SettingSink settings, int id ) {
		Object value = settings.getValue( 0, id, false );
		if( value != null && ( value instanceof Integer ) ) {
			return ( ( Integer )value ).intValue();
		}
		return -1;
	}

	/**
	 * A null Boolean leaves the stored preference untouched and reports no change.
	 */
	private boolean putBooleanIfPresent( PreferenceEditor editor, Boolean value, String key ) {
		boolean changed = false;
		if( value != null ) {
			editor.putBoolean( key, value.booleanValue() );
			changed = true;
		}
		return changed;
	}

	@Override
	public void setActiveAccount( int accountId ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "removeAccount accountId=" + accountId );
		this.clientConfigManager.requireClientId();

		try {
			getAccount( accountId ).stopSync();
		}
		catch( RuntimeException e ) {
			PendingEntry pd = ItemFactory.takePending( Integer.valueOf( accountId ) );
			// The original exception is rethrown unless a pending item exists for this same
			// account id.
			if( pd == null || pd.getItem() == null || pd.getItem().getAccountId() != accountId ) {
				throw e;
			}
			pd.getItem().stopSync();
		}
	}

	@Override
	public void selectAccount( int accountId ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "refreshData accountId=" + accountId );
		this.clientConfigManager.requireClientId();
		getAccount( accountId ).requestRefresh();
	}

	@Override
	public int setEnabled( int accountId, int direction, boolean folder ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "getServiceState accountId=" + accountId + " contentId=" + direction + " isInternal=" + folder );
		this.clientConfigManager.requireClientId();
		final Z7Account account = getAccount( accountId );
		byte intServState = account.getServiceState( ( short )direction );
		short amServState = account.getSyncState( direction );
		Z7Logger.finest( "Z7EmailAdapter", "getServiceState int:" + ( int )intServState + " am:" + ( int )amServState );
		if( folder ) {
			return ( int )intServState;
		}
		return ( int )amServState;
	}

	@Override
	public void setProperties( final int accountId, final Map folderSyncModes ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "updateFolderSyncModes accountId=" + accountId + " newFolderSyncModes=" + folderSyncModes );
		this.clientConfigManager.requireClientId();
		Z7Account account = getAccount( accountId );
		ClientConfigManager.runAsSelf( new MapUpdateTask( this, account, folderSyncModes ) );
	}

	@Override
	public boolean hasPermission( int accountId, int direction, String type ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "isExtraFeatureAvailable accountId=" + accountId + " contentId=" + direction + " feature=" + type );
		this.clientConfigManager.requireClientId();
		return getAccount( accountId ).hasFeature( type, ( short )direction );
	}

	@Override
	public Intent createIntent( Bundle bundle ) {
		String action = bundle.getString( "extra_requested_intent" );
		CommonUtils.logIpc( "Z7EmailAdapter", "getPolicyIntent " + action );
		if( "requset_device_admin_intent".equals( action ) ) {
			return PolicyFactory.getInstance( service.getApplicationContext() ).createActivationIntent( bundle );
		}
		if( "requset_device_password_intent".equals( action ) ) {
			return PolicyFactory.getInstance( service.getApplicationContext() ).createIntent( bundle );
		}
		return null;
	}

	@Override
	public void enable( int accountId ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "acknowledgeSecurityApplied for accountId "+accountId );
		EasAccount acc = null;
		EasSyncRequest req = null;
		try {
			Z7Account act = getAccount( accountId );
			acc = (act instanceof EasAccount) ? (EasAccount)act : null;
		}
		catch( Exception e ) {}

		if( acc == null ) {
			// the account may still be pending registration
			PendingEntry pd = ItemFactory.takePending( Integer.valueOf( accountId ) );
			if( pd != null  ) {
				acc = pd.getItem();
				req = pd.getRequest();
			}
		}

		if( acc != null ) {
			DownloadPoliciesTask dpTask = new DownloadPoliciesTask( req, acc.getSyncHandler(), true );
			dpTask.finishTask();
		}
	}

	@Override
	public void setDefaultName( String searchString ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "searchMailRecipient string=" + searchString );
		getEngine().getContactSearchManager().startEmailSearch( searchString );
		Z7Logger.finest( "Z7EmailAdapter", "Search submitted. " + searchString );
	}

	@Override
	public void setIntValue( long contactId ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "saveSearchResult contactId=" + contactId );
		getEngine().getContactSearchManager().startSearch( contactId );
		Z7Logger.finest( "Z7EmailAdapter", "saveSearchResult." );
	}

	@Override
	public Uri insertEmail( final Z7EmailData emailData ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "insertDraft, data=" + emailData );
		ContentValues values = emailData.values;
		final Integer accountId = values.getAsInteger( "account_id" );
		Z7Account account = getAccount( accountId.intValue() );
		// findFolderId gives -1 when no folder with special_id 4 exists, and that -1 is stored as
		// folder_id.
		values.put( "folder_id", findFolderId( accountId.intValue(), 4 ) );
		Uri accountEmailsUri = Emails.accountEmailsUri( account.getSourceId() );
		Uri resultUri;
		// The insert runs under the service's own Binder identity, restored in finally even if it
		// throws.
		long ident = Binder.clearCallingIdentity();
		try {
			resultUri = service.getContentResolver().insert( accountEmailsUri, values );
		}
		finally {
			Binder.restoreCallingIdentity( ident );
		}
		return normalizeUri( resultUri );
	}

	private Uri normalizeUri( Uri source ) {
		return Uri.EMPTY.buildUpon()
				.scheme( source.getScheme() )
				.authority( source.getAuthority() )
				.path( source.getPath() )
				.build();
	}

	@Override
	public void updateEmail( final Uri uri, final Z7EmailData emailData ) throws RemoteException {
		CommonUtils.logIpc( "Z7EmailAdapter", "updateDraft, uri=" + uri + ", data=" + emailData );
		Z7EmailId emailId = queryEmailId( uri );
		Z7Account account = getAccount( emailId.getAccountId() );
		if( emailData.values.containsKey( "account_id" ) ) {
			this.clientConfigManager.checkAccountOwnership( emailData.values.getAsInteger( "account_id" ).intValue() );
		}
		Uri draftItemUri = Emails.emailItemUri( account.getSourceId(), ( int )emailId.getEmailId() );
		long ident = Binder.clearCallingIdentity();
		try {
			service.getContentResolver().update( draftItemUri, emailData.values, null, null );
		}
		finally {
			Binder.restoreCallingIdentity( ident );
		}
	}

	@Override
	public void saveAttachment( final Uri uri, final Z7AttachmentInfo attachment ) throws RemoteException {
		CommonUtils.logIpc( "Z7EmailAdapter", "insertAttachment, uri=" + uri );
		this.clientConfigManager.requireClientId();

		Z7EmailId emailId = queryEmailId( uri );
		this.clientConfigManager.checkAccountOwnership( emailId.getAccountId() );

		ContentValues values = attachment.values;
		values.put( "email_id", Long.valueOf( emailId.getEmailId() ) );

		ClientConfigManager.runAsSelf( new InsertValuesTask( this, values ) );
	}

	@Override
	public void setUriState( final Uri uri, final int status ) throws RemoteException {
		CommonUtils.logIpc( "Z7EmailAdapter", "deleteAttachment, uri=" + uri );
		this.clientConfigManager.requireClientId();

		Z7EmailId idmsg = queryEmailId( uri );
		this.clientConfigManager.checkAccountOwnership( idmsg.getAccountId() );

		final String[] delWhereArgs = new String[2];
		delWhereArgs[ 0 ] = String.valueOf( idmsg.getEmailId() );
		delWhereArgs[ 1 ] = String.valueOf( status );

		ClientConfigManager.runAsSelf( new DeleteEmailsTask( this, delWhereArgs ) );
	}

	@Override
	public void deleteUri( Uri uri ) throws RemoteException {
		CommonUtils.logIpc( "Z7EmailAdapter", "deleteDraft, uri=" + uri );
		this.clientConfigManager.requireClientId();

		Z7EmailId emailId = this.queryEmailId( uri );
		this.clientConfigManager.checkAccountOwnership( emailId.getAccountId() );

		ClientConfigManager.runAsSelf( new DeleteByIdTask( this, emailId ) );
	}

	@Override
	public int countItems( final Uri uri ) throws RemoteException {
		CommonUtils.logIpc( "Z7EmailAdapter", "sendMessage, uri=" + uri );
		final Z7EmailId emailId = queryEmailId( uri );
		// make sure account is initialized
		Z7Account account = getAccount( emailId.getAccountId() );

		// locate outbox
		int oudboxId = findFolderId( emailId.getAccountId(), 2 );
		if( oudboxId <= 0 ) {
			throw createError( "Could not locate outbox for account " + emailId.getAccountId() );
		}

		// move to outbox
		Uri draftItemUri = Emails.emailUri( account.getSourceId(), emailId.getEmailId() );
		long ident = Binder.clearCallingIdentity();
		try {
			ContentValues values = new ContentValues();
			values.put( "folder_id", Integer.valueOf( oudboxId ) );
			// The row is constrained both by the URI and by an explicit _id selection.
			int updatedRows = service.getContentResolver().update( draftItemUri, values, "_id=" + emailId.getEmailId(), null );
			if( updatedRows != 1 ) {
				throw createError( "Could not move draft to outbox for sending" );
			}
		}
		finally {
			Binder.restoreCallingIdentity( ident );
		}

		TaskManager mgr = account.getSession().getTaskManager();
		SDTask task = new SDTask( SdTaskType.PENDING_ADD, account );
		task.setValue( 10008, Integer.valueOf( ( int )emailId.getEmailId() ) );
		// Key 10007 gets the constant 2, the special_id used for the lookup, not the outbox row id
		// oudboxId.
		task.setValue( 10007, Integer.valueOf( 2 ) );
		task.setValue( 10006, Short.valueOf( ( short )256 ) );
		mgr.submit( task );
		return task.getId();
	}

	/**
	 * RemoteException is built without a message; the text is carried only by the RuntimeException
	 * cause.
	 */
	private RemoteException createError( final String msg ) {
		RuntimeException e = new RuntimeException( msg );
		RemoteException error = new RemoteException();
		error.initCause( e );
		return error;
	}

	/**
	 * Needs exactly one row at the URI. A null cursor, zero rows or several rows all end in the
	 * RemoteException below.
	 */
	private Z7EmailId queryEmailId( final Uri emailUri ) throws RemoteException {
		String[] _projection = {"_id", "folder_id", "account_id"};
		Cursor cursor = service.getContentResolver().query( emailUri, _projection, null, null, null );
		if( cursor != null ) {
			try {
				if( cursor.getCount() == 1 ) {
					cursor.moveToFirst();
					return new Z7EmailId(
							cursor.getInt( cursor.getColumnIndexOrThrow( "account_id" ) ),
							cursor.getInt( cursor.getColumnIndexOrThrow( "folder_id" ) ),
							cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) ) );
				}
			}
			finally {
				cursor.close();
			}
		}
		throw createError( "Could not find unique email at uri: " + emailUri );
	}

	/**
	 * Returns the _id of the first folder with the given special_id for the account, or -1 when
	 * there is none. If several match, the provider's unordered result decides.
	 */
	private int findFolderId( final int accountId, final int specialId ) {
		int folderId = -1;
		String[] _projection = {"_id"};
		String _selection = "account_id=" + accountId + " AND special_id=" + specialId;
		Cursor cursor = service.getContentResolver().query( Folders.foldersUri, _projection, _selection, null, null );
		if( cursor != null ) {
			try {
				if( cursor.moveToFirst() ) {
					folderId = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
				}
			}
			finally {
				cursor.close();
			}
		}
		return folderId;
	}

	@Override
	public void setEmailFlag( final Z7EmailId emailId, final int action ) {
		CommonUtils.logIpc( "Z7EmailAdapter", "updateItemAction, emailId=" + emailId + ", action=" + action );
		final int clientId = this.clientConfigManager.requireClientId();
		this.clientConfigManager.checkAccountOwnership( emailId.getAccountId() );

		final Uri itemUri = Emails.emailUri( clientId, emailId.getEmailId() );
		final ContentValues values = new ContentValues();
		values.put( "show_action", Integer.valueOf( action ) );

		ClientConfigManager.runAsSelf( new UpdateItemTask( this, itemUri, values ) );
	}

	@Override
	public int relogin( final int accountId, final String saslPassword ) {
		CommonUtils.logIpc( s, "relogin accountId=" + accountId );
		this.clientConfigManager.requireClientId();

		final Z7Account account = getAccount( accountId );
		account.setPassword( saslPassword );
		int login = reloginAccount( account );
		// The directory searches that waited for the password run again.
		getEngine().getContactSearchManager().resumeSearches( account );
		return login;
	}

	@Override
	public int reloginIgnoringCertificate( int accountId ) {
		CommonUtils.logIpc( s, "reloginWithDoCerts accountId=" + accountId );
		this.clientConfigManager.requireClientId();

		Z7Account account = getAccount( accountId );
		account.ignoreCert = true;
		return reloginAccount( account );
	}

	/**
	 * Runs an AccountDispatchTask under the service's identity, then returns the account's
	 * unsynced count read right after runAsSelf returns.
	 */
	private int reloginAccount( final Z7Account account ) {
		ClientContext ctx = getEngine();
		ClientConfigManager.runAsSelf( new AccountDispatchTask( this, ctx, account ) );
		return account.getUnsyncedCount();
	}

	@Override
	public void setOption( final int accId, final String pwd ) {
		this.clientConfigManager.requireClientId();
		ClientContext eng = getEngine();
		Z7Account account = getAccount( accId );
		account.rememberPassword = false;
		if( pwd != null ) {
			account.setPassword( pwd );
			eng.getAccountList().putItem( account );
		}
	}

	@Override
	public void setFolderName( final int accId, final String newName, final boolean flag ) {
		this.clientConfigManager.requireClientId();
		this.clientConfigManager.checkAccountOwnership( accId );
		// The account information screen's rename, as the wizard's nickname page renames.
		AccountParameters params = new AccountParameters( newName, null, null, null, null );
		ClientConfigManager.runAsSelf( new NicknameUpdateTask( this, getAccount( accId ), params, accId ) );
	}

	@Override
	public int queryTotal( int accountId, int contentId, int totalUnsyncedItemCount ) {
		CommonUtils.logIpc( s, "checkContentUpdates accountId=" + accountId + " contentId=" + contentId + " mode=" + totalUnsyncedItemCount );
		this.clientConfigManager.requireClientId();

		final Z7Account account = getAccount( accountId );
		SyncDataStore dataStore = account.getServices().getDataStore( ( short )contentId );
		if( dataStore != null ) {
			dataStore.setPaused( true );
		}
		return account.getSyncScheduler().checkContentUpdates( account, ( short )contentId, totalUnsyncedItemCount, ( SearchListener )null );
	}

	/**
	 * Never returns null. It throws when the cache is missing, the id is unknown or the account is
	 * not ready, in that order, and checks ownership only for a ready account.
	 */
	private Z7Account getAccount( int accountId ) {
		AccountCache accountCache = getEngine().getAccountList();
		if( accountCache != null ) {
			Z7Account account = accountCache.getItemById( accountId );
			if( account != null ) {
				if( account.isReady() ) {
					this.clientConfigManager.checkAccountOwnership( accountId );
				}
				else {
					throw new RuntimeException( "account not initialized" );
				}
			}
			else {
				throw new RuntimeException( "account id not found" );
			}
			return account;
		}
		throw new RuntimeException( "service is not yet initialized" );
	}

	/**
	 * Resolves the client id again on each call, so methods that already called requireClientId
	 * resolve it twice.
	 */
	private ClientContext getEngine() {
		int clientId = this.clientConfigManager.requireClientId();
		return serviceManager.getClientContext( clientId );
	}

	@Override
	public void setEnabled( final int accountId, final boolean disconnectImmediately ) {
		CommonUtils.logIpc( s, "disablePush accountId=" + accountId + " disconnectImmediately=" + disconnectImmediately );
		this.clientConfigManager.requireClientId();

		if( accountId != 0 ) {
			final Z7Account account = getAccount( accountId );
			account.getConnection().disconnect( disconnectImmediately );
			account.broadcastStatusUpdated();
		}
	}

	@Override
	public void disable( final int accountId ) {
		CommonUtils.logIpc( s, "enablePush accountId=" + accountId );
		this.clientConfigManager.requireClientId();

		if( accountId != 0 ) {
			final Z7Account account = getAccount( accountId );
			account.getConnection().connect();
			account.broadcastStatusUpdated();
		}
	}

	@Override
	public void clearSearchResults() {
		CommonUtils.logIpc( s, "[IPC] clearSearchResults" );
		getEngine().getContactSearchManager().clearContacts();
	}

	@Override
	public Uri createMeetingResponse( int accountId, long messageId, int meetingRequest, int taskId, String taskResult ) {
		CommonUtils.logIpc( s, "[IPC] createMeetingResponse: accountId = " + accountId + " messageId = " + messageId + " action = " + taskId + " subject = " + taskResult );
		int clientId = clientConfigManager.requireClientId();
		ContentValues meetingResponseValues = getAccount( accountId ).createEmailValues( findFolderId( accountId, 4 ), ( int )messageId, taskId, taskResult );

		if( meetingResponseValues != null ) {
			long origId = Binder.clearCallingIdentity();
			try {
				Uri result = service.getContentResolver().insert( Emails.accountEmailsUri( clientId ), meetingResponseValues );
				return normalizeUri( result );
			}
			finally {
				Binder.restoreCallingIdentity( origId );
			}
		}
		return null;
	}

	@Override
	public void setEmailTexts( final Z7EmailId emailId, final String key, final String value ) {
		this.clientConfigManager.requireClientId();
		ClientConfigManager.runAsSelf( new PingRegistrationTask( this, emailId, key, value ) );
	}

	// Deletes the extra when value is null, otherwise inserts or updates it
	void writeEmailProperty( final Z7EmailId emailId,
								 final String key,
								 final String value ) {
		// The existence lookup and the write match the same row through these two positional
		// arguments: email id first, then key.
		final String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = String.valueOf( emailId.getEmailId() );
		selectionArgs[ 1 ] = key;

		if( value == null ) {
			service.getContentResolver().delete(
					EmailExtras.emailExtrasUri, "email_id=? AND key=?",
					selectionArgs );
		}
		else {
			final String[] projection = new String[1];
			projection[ 0 ] = "value";

			final Cursor cursor = service.getContentResolver().query(
					EmailExtras.emailExtrasUri, projection,
					"email_id=? AND key=?", selectionArgs, null );

			String oldValue = null;
			boolean valueExists = false;
			if( cursor != null ) {
				try {
					// Only the first matching row's value is read.
					valueExists = cursor.moveToNext();
					if( valueExists ) {
						oldValue = cursor.getString( 0 );
					}
				}
				finally {
					cursor.close();
				}
			}

			// An equal value causes no write; a stored "x" and a new "x" leave the provider
			// untouched.
			if( !value.equals( oldValue ) ) {
				final ContentValues values = new ContentValues();
				values.put( "value", value );

				// The stored row is updated in place; when no row exists, the insert adds email_id
				// and key itself.
				if( valueExists ) {
					service.getContentResolver().update(
							EmailExtras.emailExtrasUri, values, "email_id=? AND key=?",
							selectionArgs );
				}
				else {
					values.put( "email_id", emailId.getEmailId() );
					values.put( "key", key );
					service.getContentResolver().insert( EmailExtras.emailExtrasUri, values );
				}
			}
		}
	}

	@Override
	public void setIntValue( int accountId, UpdateFoldersCallback listener ) throws RemoteException {
		ClientContext engine = getEngine();
		if( accountId > 0 ) {
			final Z7Account account = getAccount( accountId );
			if( account == null ) {
				if( listener != null ) {
					listener.onError( new ErrorResult( ErrorCode.INVALID_ACCOUNT.hashCode(), "Account with id=" + accountId + " not found", "" ) );
				}
			}
			else if( account.isLegacyAccount() ) {
				final EasAccount easAcc = ( EasAccount ) account;
				// The service-package UpdateFoldersCallback wraps the client's listener so the
				// sync handler can report to it.
				final com.pelvitec.Z7.service.UpdateFoldersCallback callback = new com.pelvitec.Z7.service.UpdateFoldersCallback( this, listener );
				easAcc.getSyncHandler().scheduleFolderHierarchySync( true, null, callback );
			}
			else if( listener != null ) {
				listener.onError( new ErrorResult( ErrorCode.INVALID_ACCOUNT.hashCode(), "Account with ID=" + accountId + " is not EAS account", "" ) );
			}
		}
		else if( listener != null ) {
			// Any accountId of 0 or below takes this branch.
			listener.onError( new ErrorResult( ErrorCode.INVALID_ACCOUNT.hashCode(), "Account ID is 0", "" ) );
		}
	}
}
