/*
 * Runs an Exchange ActiveSync content sync over an ordered list of folders, one folder at a time,
 * and tells the UI when content updating starts and ends. execute stops the ping controller and
 * sends the first folder's request. Each taskFinished passes the response to the email, calendar
 * or contacts handler for that folder, notes whether the server sent changes, and starts the next
 * folder using the shared index mIdx. When the whole task ends, handleSDTaskFinished either
 * reschedules from the folder index stored under RESYNC_FROM_FOLDER, or subscribes the folders for
 * ping and picks the next step: a wider sync, a folder hierarchy sync, a delayed ping or a
 * restarted ping. A bad sync key or HTTP 400 resets that folder's key to "0" and records where the
 * resync must begin.
 */
package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.eas.EasCalendarSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasContactsSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEmailSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class Z7SyncTask extends Z7EasTask {

	final public static String TAG = "Z7SyncTask";

	/**
	 * Folders in sync order. In the resync case it is replaced by the tail that still has to be
	 * synced.
	 */
	private Folder[] mFolders;
	private final int mSyncReason;
	/**
	 * Index of the folder whose request is in flight. Only taskFinished advances it, and
	 * handleTaskSpecificExceptions reads it to find the failing folder.
	 */
	private int mIdx = 0;
	/**
	 * When true, requests are sent with setGetChanges(false), so the server is not asked for its
	 * changes.
	 */
	private boolean mUpload;

	/**
	 * Filled lazily by getEasContentHandler, then reused for every later folder of the same type.
	 */
	private EasEmailSyncContentHandler mEmailHandler;
	private EasCalendarSyncContentHandler mCalendarHandler;
	private EasContactsSyncContentHandler mContactsHandler;

	/**
	 * Set by setTriggeredFromPingController. m_changesExist also turns true once any response
	 * carries changes. Together these pick the follow-up after the last folder.
	 */
	private boolean m_triggeredFromPingController = false;
	private boolean m_folderHierarchySyncDone = false;
	private boolean m_changesExist = false;

	/**
	 * Key under which handleTaskSpecificExceptions stores the failing folder index with put.
	 * handleSDTaskFinished reads it back with get.
	 */
	public final static int RESYNC_FROM_FOLDER = 31997;
	
	public Z7SyncTask(Folder folder, EasEventHandler handler) {
		this(new Folder[]{folder}, handler);
	}

	public Z7SyncTask(Folder[] folders, EasEventHandler handler) {
		this(folders, handler, 0, false);
	}

	public Z7SyncTask(List<Folder> folders, EasEventHandler handler, int syncReason) {
		this(folders.toArray(new Folder[folders.size()]), handler, syncReason, false);
	}

	public Z7SyncTask(List<Folder> folders, EasEventHandler handler, int syncReason, boolean upload) {
		this(folders.toArray(new Folder[folders.size()]), handler, syncReason, upload);
	}

	/**
	 * syncReason goes into every UI callback bundle and into any sync this task reschedules.
	 */
	public Z7SyncTask(Folder[] folders, EasEventHandler handler, int syncReason, boolean upload) {
		super(SDTask.Type.EAS_SYNC_CONTENT, handler);
		mSyncReason = syncReason;
		mFolders = folders;
		mUpload = upload;

		if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "The folders list:" + Arrays.toString(folders));

		setConnectionMode(3);
	}

	@Override
	public void execute() {
		if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "starting EAS sync for account: " + getEasAccount().m_email);

		/* Say to the UI that content update start */
		dispatchCallback(CallbackType.SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED);

		/* Cancel delayed ping if was scheduled */
		getEasAccount().cancelDelayedPing();

		// The ping controller stays stopped for the whole sync; only handleSDTaskFinished may
		// start it again. With no folders the task sends the completed callback and finishes with
		// Z7_OK, so every started callback is still paired with a completed one.
		if ((mFolders != null) && (mFolders.length > 0)) {
			getSyncService().getPingController().stop();
			executeFolderSync(mFolders[0]);
		}else {
			/* Say to the UI that content update is over */
			dispatchCallback(CallbackType.SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
			if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "No folders specified for sync! nothing to do.");
			getScheduler().doDone(this, Result.Z7_OK);
		}
	}

	@Override
	public void taskCanceled() {
		/* Say to the UI that content update is over */
		dispatchCallback(CallbackType.SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
		super.taskCanceled();
	}
	
	@Override
	public void taskFailed(EasException e) {
		/* Say to the UI that content update is over */
		dispatchCallback(CallbackType.SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
		super.taskFailed(e);
	}
	
	@Override
	public void taskFinished(Object result) {
		if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "sync of the folder content finished");

		// mark that communication with server was established.
		getEasEventHandler().getAccount().handleSuccessfulConnection();

		// A null result skips handling and change detection, and the loop moves on to the next
		// folder.
		if (result != null) {
			EasSyncResponse easSyncResponse = (EasSyncResponse)result;

			// skip responses that were already handled
			if (!easSyncResponse.isAlreadyHandled()) { 
				// The response belongs to mFolders[mIdx] because folders are synced strictly one
				// after another.
				IEasContentHandler contentHandler = getEasContentHandler(mFolders[mIdx].getContentTarget());

				if (contentHandler != null) {
					contentHandler.handleSyncResponse(mFolders[mIdx], easSyncResponse);
				}
				else
					throw new RuntimeException("Content processing is not implemented");
			}

			// Checking if there is changes
			ExchangeSyncContent sC = ((EasSyncResponse)easSyncResponse).getCommands();
			// Changes are counted even for responses that were already handled, so m_changesExist
			// reflects every folder.
			if (sC != null) {
				if (sC.hasChanges())
					m_changesExist = true;				
			}
		}

		// next folder
		if (++mIdx < mFolders.length)
			executeFolderSync(mFolders[mIdx]);
		else {
			/* Say to the UI that content update is over */
			dispatchCallback(CallbackType.SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
			// Reached once the pre-incremented index passes the end. For example, with three
			// folders mIdx becomes 1, then 2, then 3, and at 3 the task is reported done.
			getScheduler().doDone(this, Result.Z7_OK);
		}
	}

	/**
	 * Adds the account id and sync reason, so the UI can match each started event with its
	 * completed event.
	 */
	private void dispatchCallback(CallbackType.SystemCallbackType callbackType) {
		Bundle b = new Bundle();
		b.putInt("account_id", getAccount().getAccountId());
		b.putInt("sync_reason", mSyncReason);    
		super.dispatchCallback(callbackType,b);     
	}

	private void executeFolderSync(Folder folder) {
		if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "syncing folder content: " + folder.getDisplayName());
		EasSyncRequest<SyncCollection> syncRequest = new EasSyncRequest<SyncCollection>();
		syncRequest.setSyncFolder(folder);
		syncRequest.setContentHandler(getEasContentHandler(folder.getContentTarget()));
		syncRequest.getSyncProperties().setGetChanges(!mUpload);
		ExchangeSyncTask task = new ExchangeSyncTask(syncRequest);
		// Only Hotmail accounts get an AttachmentPathCalculator; other accounts use the task's
		// default.
		if (getEasAccount().isHotmail()) {
			task.setAttachmentPathCalculator(new AttachmentPathCalculator(getEasAccount()));
		}
		executeEasTask(task);
	}

	@Override
	protected void handleSDTaskFinished() {
		if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Folder(s) content sync finished.");

		// Holds an Integer only when a sync key reset asked for a resync.
		Object resync = get(RESYNC_FROM_FOLDER);

		if (resync instanceof Integer) {
			if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "resync of the folder(s) content needed");

			int newStartFolderIdx = ((Integer)resync).intValue();

			Folder resyncFromFolder=mFolders[newStartFolderIdx];

			if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Resync needed for folder: " + resyncFromFolder.getServerId());

			// Index 0 keeps the whole array. For four folders failing at index 2, folders 2 and 3
			// are copied into a new array. The full original list is subscribed for ping before
			// mFolders is replaced by that tail.
			if ((newStartFolderIdx>0)&&(newStartFolderIdx<mFolders.length)) {
				if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "resync needed not from the first folder. rebuilding folders array");
				Folder []mFoldersNew=new Folder[mFolders.length-newStartFolderIdx];
				System.arraycopy(mFolders, newStartFolderIdx, mFoldersNew,0, mFoldersNew.length);
				getSyncService().getPingController().subscribe(mFolders);
				mFolders=mFoldersNew;
			}
			// The resync uses the same reason. Ping is not restarted in this branch, so the
			// rescheduled sync takes over.
			getEasEventHandler().scheduleSync(Arrays.asList(mFolders), mSyncReason);

		} else {
			if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "sync of all folders content finished.");

			CallbackHandler callbackHandler = getAccount().getServiceContext().getCallbackHandler();
			callbackHandler.dispatchCallback(
					callbackHandler.obtain(CallbackType.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getEventId(), getAccount().getAccountId()),
					getAccount().getClientId());

			// subscribe the folders for pinging
			getSyncService().getPingController().subscribe(mFolders);

			boolean syncRescheduled = false;
			
			// The first completed sync marks the initial one-day sync done. If the email
			// preferences ask for more than one day, a wider content sync is scheduled and ping is
			// left alone here.
			if (!getEasAccount().getEasAccountPreferences().isInitial1DaySyncDone()) {
				// rescheduling the sync of the server according to the
				// customer's request
				if (Z7Logger.isLoggable(Level.INFO)) { 
					Z7Logger.log(Level.INFO, TAG, "The initial 1 day sync done"); 
				}
				getEasAccount().getEasAccountPreferences().setInitial1DaySyncDone();
				SyncProperties syncProperties=getEasAccount().getEasAccountPreferences().getEmailSyncProperties();
				if (syncProperties.getFilterDays()>1) {
					if (Z7Logger.isLoggable(Level.INFO)) { 
						Z7Logger.log(Level.INFO, TAG, "The customer requested sync of " +
								syncProperties.getFilterDays() + " days. Scheduling sync for that period"); 
					}
					getEasEventHandler().scheduleContentSync(false, true, true, mSyncReason);
					syncRescheduled = true;
				}
			}

			if (!syncRescheduled) {
				// A ping-triggered sync that found no changes does not restart ping. It schedules
				// a hierarchy sync if none was done, otherwise it delays ping. Every other case
				// restarts ping at once.
				if ((m_triggeredFromPingController)&&(!m_changesExist)) {
					if (!m_folderHierarchySyncDone) {
						// no changes and folder hierarchy was not synced - need sync it
						if (Z7Logger.isLoggable(Level.FINE))
							Z7Logger.log(Level.FINE, TAG, "no changes in folder. Most probably the folder hierarchy has changed.");
						getEasEventHandler().scheduleFolderSyncFromPingController(null);
					}
					else {
						// folder hierarchy was synced already -  => http://support.microsoft.com/kb/923282
						if (Z7Logger.isLoggable(Level.FINE))
							Z7Logger.log(Level.FINE, TAG, "Microsoft's bug 'http://support.microsoft.com/kb/923282' occured. delaying ping");
						getEasEventHandler().scheduleDelayedPing();
					}	
				} else
					getSyncService().getPingController().start();
			}
		}
	}

	/**
	 * Maps a sync target to its cached handler, fetching it from the account by a short code the
	 * first time. Any other target gives null, which makes taskFinished throw.
	 */
	private IEasContentHandler getEasContentHandler(ExchangeSyncTask.SyncTarget target) {
		IEasContentHandler handler = null;
		switch (target) {
		case Email:
			if (mEmailHandler == null)
				mEmailHandler = (EasEmailSyncContentHandler)getAccount().getSyncContentHandler((short) 256);
			handler = mEmailHandler;
			break;
		case Calendar:
			if (mCalendarHandler == null)
				mCalendarHandler = (EasCalendarSyncContentHandler)getAccount().getSyncContentHandler((short) 257);
			handler = mCalendarHandler;
			break;
		case Contacts:
			if (mContactsHandler == null)
				mContactsHandler = (EasContactsSyncContentHandler)getAccount().getSyncContentHandler((short) 258);
			handler = mContactsHandler;
			break;
		}
		return handler;
	}

	/**
	 * Returns true when it has arranged recovery. Sync key and 400 errors reset the key and mark a
	 * resync. Sync codes 5 and 8 schedule a forced folder sync.
	 */
	@Override
	protected boolean handleTaskSpecificExceptions(EasException e) throws Failure {
		/*
		 * NOTE in case there are exceptions this method will be called multiple times, to prevent multiple sync done and 
		 * multiple sync update end total message we should call this in the execute method but this violates common task flow
		 */
		CallbackHandler callbackHandler = getAccount().getServiceContext().getCallbackHandler();
		callbackHandler.dispatchCallback(
				callbackHandler.obtain(CallbackType.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getEventId(), getAccount().getAccountId()),
				getAccount().getClientId());
		
		/* Say to the UI that content update is over */
		dispatchCallback(CallbackType.SystemCallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
		// general exceptions handling
		if (e != null) {
			if ((e instanceof EasInvalidSyncKeyException) || (e.getCode()==EasException.CODE_HTTP_BAD_REQUEST)) {
				
				Folder folder = mFolders[mIdx];
				Log.d(TAG,"invalid sync key or error 400 caught during folder '" + folder.getServerId() + "' sync key. code=" + e.getCode());
				String oldSyncKey = getEasContentHandler(folder.getContentTarget()).getSyncKey(folder);
				// A null, empty or "0" key means the folder was already syncing from scratch.
				// There is no retry, and control falls through to return false.
				if ((oldSyncKey==null)||(oldSyncKey.length()<=0)||(oldSyncKey.equals("0"))) {
					if (Z7Logger.isLoggable(Level.FINE)) { 
						Z7Logger.log(Level.FINE, TAG, "previous sync key is: " + oldSyncKey + ". Sync was already tried"); 
					} 
				} else {
					// reset the sync key and try again
					if (Z7Logger.isLoggable(Level.FINE)) { 
						Z7Logger.log(Level.FINE, TAG, "previous sync key is: " + oldSyncKey + ". retrying full sync"); 
					} 
					// Setting the key to "0" forces a full resync of this folder. The stored mIdx
					// becomes the starting point in handleSDTaskFinished.
					getEasAccount().getEasAccountPreferences().getSyncKeyMapper().putSyncKey(folder.getServerId(), "0");
					// saving at which index we've got exception
					put(RESYNC_FROM_FOLDER, mIdx);
					return true;
				}
			} else if ((e instanceof EasSyncException)) {
				EasSyncException easExc = ((EasSyncException)e);
				if (easExc.getSyncCode() == 5 || easExc.getSyncCode() == 8) {
					getEasAccount().getEasEventHandler().scheduleFolderSync(true,null);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isDuplicate(SDTask o) {
		boolean result = false;
		if (super.isDuplicate(o)) {
			if (o instanceof Z7SyncTask) {
				Z7SyncTask sT=(Z7SyncTask)o;
				if (mFolders==null) {
					if (sT.mFolders == null)
						result = super.isDuplicate(o);
				}
				else {
					if (sT.mFolders != null) {
						List<Folder> myFolders=Arrays.asList(mFolders);
						List<Folder> that=Arrays.asList(sT.mFolders);
						result = myFolders.containsAll(that);
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "Z7SyncTask {folders=" + Arrays.toString(mFolders) + "}";
	}

	/**
	 * Call before execute so the follow-up after the last folder knows the ping context.
	 */
	public void setTriggeredFromPingController(
			boolean triggeredFromPingController,
			boolean changesAlreadyExist,
			boolean folderHierarchySyncDone) {
		m_triggeredFromPingController = triggeredFromPingController;
		m_folderHierarchySyncDone = folderHierarchySyncDone;
		m_changesExist = changesAlreadyExist;
	}
}
