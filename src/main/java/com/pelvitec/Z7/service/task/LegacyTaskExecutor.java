/*
 * Builds SDTask objects for background work such as settings sync, upgrade and update checks, mail
 * body and attachment downloads, profile updates, contact search and log rolling. Inputs go into
 * numbered params and flags are set before each task is handed to the TaskManager dispatcher. Send
 * outcomes return through completeTask, which turns a SendResult into a failure and completes the
 * matching dispatcher task. Sync-data tasks of IM accounts pass through a SyncPriorityQueue and
 * are submitted at once only at priority 100. checkUpdates and doCheckForUpdates work on the
 * account's data stores directly instead of through tasks.
 */
package com.pelvitec.Z7.service.task;

import android.content.Context;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.c.endpoint.SendResult;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.MailSyncServiceInfo;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.token.Result;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import com.pelvitec.util.ErrorCode;

public class LegacyTaskExecutor {

    /**
     * Receives every task built here; it queues, schedules, finds and completes them.
     */
    final TaskManager dispatcher; 

    ResponseListener responseListener = new LegacySendObserver(this);

    /**
     * Holds sync-data tasks of IM accounts that were not given priority 100; access is guarded by
     * locking the queue itself.
     */
    private SyncPriorityQueue syncQueue = new SyncPriorityQueue();
    
    public LegacyTaskExecutor(TaskManager dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * The settings go in param 1 with flags 3. Unlike the other submit methods, this one returns
     * the task itself rather than its id.
     */
    public SDTask submitSettingSync(Vector settings) {

        SDTask task = new SDTask(SdTaskType.SETTING_SYNC, null); //no account info, so leave null
        task.setParam(1, settings);
        task.setFlags(3);
        dispatcher.submit(task);
        return task;
    }

    // The same submissions under the names the adapters call.

    public SDTask sendSettings(Vector settings) {
        return submitSettingSync(settings);
    }

    public int submitTask(SDTask task, boolean rebuildProfile, List timeZoneNames) {
        return submitWithCallback(task, rebuildProfile, timeZoneNames);
    }

    public int checkForUpgrade(boolean latestOnly, boolean plain, boolean replace, ServerConfig serverConfig, SearchListener callback) {
        return submitUpgradeCheck(latestOnly, plain, replace, serverConfig, callback);
    }

    public int checkContentUpdates(Z7Account account, short serviceId, int flags, SearchListener listener) {
        return submitCheckForUpdates(account, serviceId, flags, listener);
    }

    public int downloadBody(OutputStream out, Z7Account account, long msgId, ItemKey folderRid,
            PartialSyncDataInfo dataInfo, int offset, int length, boolean urgent, String partid, SearchListener listener) {
        return submitMailBodyDownload(out, account, msgId, folderRid, dataInfo, offset, length, urgent, partid, listener);
    }

    public int downloadAttachment(Z7Account account, int streamId, int ticketId, String appKey) {
        return submitAttachmentDownload(account, streamId, ticketId, appKey);
    }

    /**
     * Schedules a task that logs information about the system.
     */
    public int submitLogSystemInfo() {
        SDTask task = new SDTask(SdTaskType.LOG_SYSTEM_INFORMATION, null);
        // The delay is 1000*60*15 = 900,000 ms.
        dispatcher.submitAt(task, 1000 * 60 * 15); // 15 min schedule
        return task.getId();
    }

    public int submitProfileUpdate() {
        // Submits a profile update with no account, listener or callback, marked not cancelable,
        // so its flags are 1.
        return submitUpdateProfile(null, null, null, false);
    }

    public int submitRunnable(Runnable r) {
        SDTask task = new SDTask(SdTaskType.RUNNABLE_TASK, null);
        task.setFlags(0);
        task.setParam(1, r);
        dispatcher.submit(task);
        return task.getId();
    }

    private int submitUpdateProfile(Z7Account account, ResponseListener listener, SearchListener callback, boolean cancelable) {

        SDTask task = new SDTask(SdTaskType.SEND_UPDATE_PROFILE, account);
        // Flags are 1, or 3 when cancelable; createSendPendingChangesTask uses the same 1 and 3
        // pair for its cancellable switch.
        task.setFlags(1 | (cancelable ? 2 : 0));
        if (listener != null) {
            task.setParam(1, listener);
        }
        if (callback != null) {
            task.setCallback(callback);
        }
        dispatcher.submit(task);
        return task.getId();
    }
    
    public int submitWithCallback(SDTask task, boolean rebuildProfile, List timeZoneNames) {

        // The observer wraps the caller's task, time zone names and rebuild flag, and rides on a
        // new profile-update task as its param 1 listener.
        ListSendObserver lso = new ListSendObserver(this, task, timeZoneNames, rebuildProfile);
        // A blank profile-update task is used as the probe. An equivalent task already in the
        // dispatcher is completed as SUPERSEDED before the new one goes in.
        SDTask oldTask = dispatcher.findEquivalent(new SDTask(SdTaskType.SEND_UPDATE_PROFILE, null));
        if (oldTask != null) {
            dispatcher.complete(oldTask, Result.SUPERSEDED);
        }
        submitUpdateProfile(null, lso, task.getCallback(), true);
        // The id returned is that of the caller's task, which is not submitted here; the submitted
        // task is the profile update carrying the caller's callback.
        return task.getId();
    }
        
    public int submitUpgradeCheck(boolean latestOnly, boolean plain, boolean replace, ServerConfig serverConfig, SearchListener callback) { 
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "LegacyTaskExecutor", "submitUpgradeCheck l:" + (callback != null ? callback.getClass().getName() : "null"));
        }
        // With replace set, running upgrade checks of this type are cancelled first, and the new
        // task gets flags 3 instead of 1.
        if (replace) {
            // Cancel any running upgrade check task.
            dispatcher.cancelTask(SdTaskType.CHECK_FOR_UPGRADE.ordinal());
        }

        SDTask task = new SDTask(SdTaskType.CHECK_FOR_UPGRADE, null);
        // The params are stored in a different order from the arguments: 1 is plain, 2 is
        // latestOnly, 3 is serverConfig.
        task.setParam(1, Boolean.valueOf(plain));
            task.setParam(2, Boolean.valueOf(latestOnly));
            task.setParam(3, serverConfig);
            task.setFlags(1 | (replace ? 2 : 0));
            task.setCallback(callback);
        dispatcher.submit(task);
        return task.getId();
    }

    public int submitCheckForUpdates(Z7Account account, short serviceId, int flags, SearchListener listener) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST,"LegacyTaskExecutor", "submitCheckForUpdates: " + describeService(serviceId) + " for account " + account);
        }
        SDTask task = createCheckForUpdatesTask(account, serviceId, flags, listener);
        dispatcher.submit(task);
        return task.getId();
    }

    private String describeService(short serviceId) {
        // Gives the service name followed by the id in brackets, for example "<name>(257)".
        return (FilterTransport.getServiceName(serviceId))+"("+serviceId+")";
    }

    protected SDTask createCheckForUpdatesTask(Z7Account account, short serviceId, int updateFlags, SearchListener callback) {
        SDTask task = new SDTask(SdTaskType.CHECK_FOR_UPDATES, account);
        task.setParam(1, account);
        task.setIntValue(2, updateFlags);
        // Key 10006 also holds the service id in submitActivateService, but there it is an
        // Integer; here it is a Short, so the stored types differ.
        task.setParam(10006, Short.valueOf(serviceId));
        task.setCallback(callback);
        task.setFlags(3);
        return task;
    }

    public int submitMailBodyDownload(OutputStream out, Z7Account account, long msgId, ItemKey folderRid,
            PartialSyncDataInfo dataInfo, int offset, int id, boolean urgent, String partid, SearchListener listener) {
        return submitMailBodyDownloadDelayed(out, account, msgId, folderRid, dataInfo, offset, id, urgent, partid,
                listener, 0);
    }

    public int submitMailBodyDownloadDelayed(OutputStream out, Z7Account account, long msgId, ItemKey folderRid,
            PartialSyncDataInfo dataInfo, int offset, int length, boolean urgent, String partid, SearchListener listener, long startTime) {
        SDTask task = createMailBodyDownloadTask(out, account, msgId, folderRid, dataInfo, offset, length, urgent,
                partid, listener);
        // A start time of 0 or less submits now, while a positive value goes to submitAt;
        // submitMailBodyDownload always passes 0.
        if (startTime <= 0) {
            dispatcher.submit(task);
        } else {
            dispatcher.submitAt(task, startTime);
        }
        return task.getId();
    }

    protected SDTask createMailBodyDownloadTask(OutputStream out, Z7Account account, long msgId, ItemKey folderRid,
            PartialSyncDataInfo dataInfo, int offset, int length, boolean urgent, String partid, SearchListener listener) {
        SDTask task = new SDTask(SdTaskType.DOWNLOAD_MAIL_BODY, account);
        // Keys used: 14 folder, 15 message id, 13 partial data info, 4 offset, 5 length, 6 output
        // stream, 12 urgent, 16 part id. The int named id in submitMailBodyDownload arrives here
        // as length and is stored under key 5.
        task.setParam(14, folderRid);
        task.setParam(15, new Long(msgId));
        task.setParam(13, dataInfo);
        task.setParam(4, new Integer(offset));
        task.setParam(5, new Integer(length));
        task.setParam(6, out);
        task.setParam(12, Boolean.valueOf(urgent));
        task.setParam(16, partid);

        task.setFlags(3);
        task.setCallback(listener);
        return task;
    }

    public int submitAttachmentDownload(Z7Account account, int streamId, int ticketId,
            String appKey) {
        SDTask task = new SDTask(SdTaskType.ATTACHMENT_DOWNLOAD, account);
        // The account id is stored in param 1 as a boxed Integer, alongside the account given to
        // the task.
        task.setParam(1, Integer.valueOf(account.getAccountId()));
        task.setParam(2, Integer.valueOf(streamId));
        task.setParam(3, Integer.valueOf(ticketId));
        task.setParam(4, appKey);
        task.setFlags(3);
        dispatcher.submit(task);
        return task.getId();
    }

    public int submitNackDetails(Z7Account account, byte param, SearchListener listener) {
        /* params:  NACK ID*/
        SDTask task = new SDTask(SdTaskType.NACK_DETAILS, account);
        task.setParam(1, new Byte(param));
        task.setCallback(listener);
        task.setFlags(1);
        task.setFlags(account.getSession().getTaskFlags());
        dispatcher.submit(task);
        return task.getId();
    }

    public int submitSendPendingChanges(Z7Account account, MailSyncServiceInfo serviceInfo, boolean cancellable) {
        SDTask task = createSendPendingChangesTask(account, serviceInfo, cancellable);
        dispatcher.submit(task);
        return task.getId();
    }

    protected SDTask createSendPendingChangesTask(Z7Account account, MailSyncServiceInfo serviceInfo, boolean cancellable) {
        SDTask task = new SDTask(SdTaskType.SYNC_SEND_PENDING_CHANGES, account);
        task.setParam(2, serviceInfo);

        if (cancellable) {
            task.setFlags(3);
        } else {
            task.setFlags(1);
        }

        return task;
    }

    public int submitContactSearch(Z7Account account, String criteria, SearchListener callback) {
        SDTask task = new SDTask(SdTaskType.CONTACT_SEARCH, account);
        task.setCallback(callback);
        task.setParam(2, criteria);
        task.setFlags(3);
        dispatcher.submit(task);
        return task.getId();
    }

    public int submitRollLogs(Context context) {

        // This task needs no account; the Context rides in param 1 and the flags are 0, as for
        // submitRunnable.
        SDTask task = new SDTask(SdTaskType.ROLL_LOGS, null);
        task.setFlags(0);
        task.setParam(1, context);
        dispatcher.submit(task);
        return task.getId();
    }

    /**
     * Complete the task from this executor. 
     */
    void completeTask(Object param, SendResult result, boolean success) {
        // param carries the dispatcher's task id as an Integer. A null param, or an id the
        // dispatcher no longer knows, ends the call with no effect.
        if (param != null) {
            SDTask task = dispatcher.getTask(((Integer) param).intValue());
            if (task != null) {
                Result status = Result.OK;
                com.pelvitec.util.ErrorCode code = mapResultCode(result);
                // A mapped error code is stored as a Failure in param 10009 and turns the status
                // to FAILED. The task is completed only when success is true; otherwise the
                // failure is recorded without completing the task.
                if (code != null) {
                    task.setParam(10009, new com.pelvitec.util.Failure(code));
                    status = Result.FAILED;
                }
                if (success) {
                    dispatcher.complete(task, status);
                }
            }
        }
    }

    private com.pelvitec.util.ErrorCode mapResultCode(SendResult result) {
       com.pelvitec.util.ErrorCode error = null;
        // Only FAILED and TIMEOUT map to codes; every other SendResult yields null, so
        // completeTask completes the task with OK.
        switch (result) {
        case FAILED:
            error = com.pelvitec.util.ErrorCode.SEND_FAILED;
            break;

        case TIMEOUT:
            error = com.pelvitec.util.ErrorCode.SEND_TIMEOUT;
            break;
        }
        return error;
    }

    public SyncPriorityQueue getSettingsMediator() {
		return syncQueue;
	}
    
	/**
	 * The method is synchronized on the executor and then on the queue, so acquire and getPriority
	 * happen as one step for competing callers. Priority 100 submits at once, and any other
	 * priority, such as 50, parks the task in the queue. Accounts that are not IM accounts bypass
	 * the queue and get no priority.
	 */
	synchronized public int submitStartProcessSyncData(Z7Account account, short id,
			Object connSession, PacketHeader header, byte[] data, int seq) {
		SDTask task = new SDTask(SdTaskType.START_PROCESS_SYNC_DATA, account);
		task.setIntValue(2, id);
		task.setParam(3, connSession);
		task.setParam(4, header);
		task.setParam(5, data);
		task.setIntValue(6, seq);
		
		if(account.isImAccount()) {
			synchronized (syncQueue) {
				syncQueue.acquire();
				int priority = syncQueue.getPriority();

				task.setPriority(priority);
				Z7Logger.info("LegacyTaskExecutor", "[SyncTrack] " + id + " Next Priority " + priority);

				if (priority == 100) {
					dispatcher.submit(task);
				} else {
					syncQueue.add(task);
				}
			}
		} else {
			dispatcher.submit(task);
		}
        return task.getId();
        
	}

	public int submitActivateService(Z7Account account, int serviceId, int state,
			boolean includeFolders) {
        SDTask task = new SDTask(SdTaskType.ACTIVATE_SERVICE, account);
        task.setFlags(3);
        /*service id*/task.setParam(10006, Integer.valueOf(serviceId));       
        /*state*/task.setParam(3, Integer.valueOf(state));
        task.setParam(4, Boolean.valueOf(includeFolders));       
        dispatcher.submit(task);
        return task.getId();
	}

    /**
     * Submits the requests for checking for updates for a given account.
     * 
     * @param account
     * @param serviceId - service Id, 0 if all dataStores
     * @param pruneFlags
     */
    protected final void checkUpdates(Z7Account account, short serviceId, int pruneFlags) {
		Z7Logger.finest("LegacyTaskExecutor", "Checking updates for account " + account.nickname);

		Set ids = account.getDataStoreIds();
		// For example, with data stores 1, 2 and 3 and serviceId 2, only store 2 is checked and
		// stores 1 and 3 are logged as skipped; serviceId 0 checks all three.
		for (Iterator i = ids.iterator(); i.hasNext();) {
			Short id = (Short) i.next();
			/* Make sure if service id is other than 0 that we check only that one */
			if (serviceId == 0 || id.shortValue() == serviceId) {

				doCheckForUpdates(account, id.shortValue(), pruneFlags);
			} else {
				Z7Logger.finest("LegacyTaskExecutor", "skipping checkUpdate to service " + id + "requested:" + serviceId);
			}
		}
	}

	protected  void doCheckForUpdates(Z7Account account, short contentId, int pruneFlags) {

		Z7Logger.finest("LegacyTaskExecutor", "doCheckForUpdates: account=" + account + "; contentId="
				+ contentId + "; reason=" + pruneFlags);
		SyncContentHandler ds = (SyncContentHandler) account.getDataStore(contentId);
		// A service with no data store is ignored. Otherwise the delivery listener, tied to the
		// account's connection session, is added before pruneFolderItems runs, so it is registered
		// for what the prune reports.
		if (ds != null) {
			ClientContext session = account.getConnectionSession();
			ds.addListener(new PackageDeliveryListener(this, session, account, ds));
			ds.pruneFolderItems(pruneFlags);
		}
	}
}
