/*
 * Switches an account between the ordinary ping controller and server-side IAS polling, and sends
 * at most one polling start or stop request at a time. start() runs the default ping and queues a
 * PollingStartTask. stop() halts the default ping and queues a PollingStopTask.
 * executeNextRequest() moves the single pendingTask into currentTask only when no task is running,
 * and the tasks' acknowledgement callbacks set the polling state, clear currentTask and submit
 * whatever is queued. Subscribed folders become path-style keys that the start task sends, and
 * HTTP request events reset the connection's keepalive send timer.
 */
package com.pelvitec.Z7.service.eas.ias;

import android.util.Log;

import com.pelvitec.eas.EasException;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.ias.task.PollingStartTask;
import com.pelvitec.Z7.service.eas.ias.task.PollingStopTask;
import com.pelvitec.Z7.service.eas.ias.task.PollingTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.net.ping.BasePingController;
import com.pelvitec.net.ping.PingControl;
import com.pelvitec.net.ping.PingListener;
import com.pelvitec.activesync.http.RequestListener;
import com.pelvitec.connection.ClientConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class IasPingController extends BasePingController implements RequestListener {

	private static final String TAG = "IASPingController";

	// polling states
	private static final byte POLLING_OFF = 0;
	private static final byte POLLING_ON = 1;
	private static final byte POLLING_STARTING = 2;
	private static final byte POLLING_STOPPING = 3;
	
	private EasAccount easService;
	/**
	 * Maps each subscribed folder's server id to its key: the server id prefixed by its ancestors'
	 * ids, each followed by '/'. Resubscribing overwrites an entry and unsubscribing removes it.
	 */
	private Map folderKeys;
	/**
	 * Holds one of the POLLING_* values. It becomes STARTING or STOPPING when a task is submitted,
	 * and ON or OFF only in the acknowledgement callbacks.
	 */
	private byte pollingState = 0;
	private PingControl defaultPing;
	/**
	 * Task that has been submitted and not yet acknowledged; while it is non-null, no other task
	 * is submitted.
	 */
	private PollingTask currentTask;
	/**
	 * At most one queued task waiting for currentTask to clear; each new start or stop replaces
	 * it, so only the latest request survives.
	 */
	private PollingTask pendingTask;
	/**
	 * While true, start() returns at once and subscribe() queues no start. It is set by
	 * disablePush() and cleared by enablePush().
	 */
	private boolean pushDisabled = false;
	
	public IasPingController(SyncSession session, EasAccount service) {
		super(session);
		folderKeys = new HashMap();
		this.easService = service;
		pollingState = 0;
		// Registering here makes each request start and finish on the account's HTTP client call
		// notifyTraffic(), until onStartAcknowledged removes the listener.
		SessionManager.getInstance().getSession(easService.getAccountId()).getHttpClient().addListener(this);
	}

	public void setDefaultPing(PingControl defaultPing) {
		this.defaultPing = defaultPing;
	}
	
	public PingControl getDefaultPing() {
		return this.defaultPing;
	}

	@Override
	public boolean isActive() {
		return pollingState == POLLING_ON;
	}
	
	private boolean isStarting() {
		return pollingState == POLLING_STARTING;
	}
	
	private boolean isStopped() {
		return pollingState == POLLING_OFF;
	}
	
	private boolean isStopping() {
		return pollingState == POLLING_STOPPING;
	}

	@Override
	public synchronized void start() {
		if(pushDisabled) {
			if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "PUSH is disabled. Ignoring the IAS polling start");
			return;
		}
		
		if(hasPendingRequest(SdTaskType.IAS_POLLING_START)) {
			client.getLogger().debug(TAG,"STARTING IAS POLLING... Polling start request already sent. Ignored...");
			return;
		}

		if(pendingTask != null) {
			PollingTask pt = pendingTask;
			pendingTask = null;
			client.getLogger().debug(TAG,"Pending request " + pt.getType() + " removed");
		}

		if(!isStarting() && !isActive()) {
			submitForcedStart();
		} else {
			client.getLogger().debug(TAG,"STARTING IAS POLLING... Ping is already running. Ignored...");
		}
	}

	/**
	 * Unlike start(), checks no state, so subscribe() can resend a start carrying new folder keys
	 * even while polling is ON; the default ping covers the account until the start is
	 * acknowledged.
	 */
	private void submitForcedStart() {
		client.getLogger().info(TAG, "STARTING FORCED IAS POLLING... ");
		// we start to ping
		startDefaultPing();
		
		PollingTask pollingStartTask = new PollingStartTask(easService, this);
		pendingTask = pollingStartTask;

		executeNextRequest();
	}

	@Override
	public synchronized void stop() {
		// we try to stop the ping anyway
		stopDefaultPing();

		if(hasPendingRequest(SdTaskType.IAS_POLLING_STOP)) {
			client.getLogger().debug(TAG,"STOPPING IAS POLLING... Polling stop request already sent. Ignored...");
			return;
		}

		if(pendingTask != null) {
			// All requests except STOP (and we know, that pending request is START, if exists) 
			// replaces all previous requests
			PollingTask pt = pendingTask;
			pendingTask = null;
			client.getLogger().debug(TAG,"Pending request " + pt.getType() + " removed");
		}

		// A stop is queued when the state is ON or STARTING; during STARTING it waits in
		// pendingTask until the start acknowledgement frees currentTask.
		if(!isStopped() && !isStopping()) {
			client.getLogger().debug(TAG,"STOPPING IAS POLLING...");
			PollingTask pollingStopTask = new PollingStopTask(easService, this);
			pendingTask = pollingStopTask;
			executeNextRequest();
		} else {
			client.getLogger().debug(TAG,"STOPPING IAS POLLING... Ping is stopped or stopping. Ignored...");
		}
	}
	
	@Override
	public void restart() {
		if(!isActive()) {
			client.getLogger().debug(TAG,"RESTARTING IAS POLLING... Polling is not running. Ignoring...");
			return;
		}
		
		client.getLogger().debug(TAG,"RESTARTING IAS POLLING...");
		stop();
		start();
	}
	
	/**
	 * Checks the newest request: the pending task if there is one, otherwise the running task.
	 */
	private boolean hasPendingRequest(final SdTaskType poll) {
		return (pendingTask != null) ? poll == pendingTask.getType() : (currentTask != null && poll == currentTask.getType());
	}

	@Override
	public synchronized void enablePush() {
		if(!pushDisabled) {
			client.getLogger().info(TAG,"ENABLE PUSH... already enabled. Ignored...");
			return;
		}
		pushDisabled = false;
		client.getLogger().info(TAG,"ENABLE PUSH...");
	}
	
	@Override
	public synchronized void disablePush() {
		if(pushDisabled) {
			client.getLogger().info(TAG,"DISABLE PUSH... already disabled. Ignored...");
			return;
		}
		client.getLogger().info(TAG,"DISABLE PUSH...");
		pushDisabled = true;
		stop();
	}

	@Override
	public void subscribe(Folder[] folders) {
		try {
			buildFolderKeys(folders);
			
			super.subscribe(folders);
			
			if(defaultPing!= null) {
				defaultPing.subscribe(folders);
			}
			
			// Synchronized because pushDisabled and the task fields are shared with the
			// synchronized start() and stop().
			synchronized(this) {
				if(pushDisabled) {
					client.getLogger().info(TAG,"PUSH is disabled. Ignoring the IAS polling start");
				} else {
					submitForcedStart();
				}
			}
		} catch(ActiveSyncException ase) {
			client.getLogger().error(TAG,ase.getMessage());
			client.getLogger().error(TAG,"The whole bunch of " + folders.length + " folders is ignored! they will never be synced!!!");
			return;
		}
	}

	@Override
	public void unsubscribe(Folder[] folders) {
		// Keys are removed before restart(), so a resent start carries the reduced list; restart()
		// does nothing unless polling is ON.
		super.unsubscribe(folders);
		for (int i = 0; i < folders.length; i++) {
			folderKeys.remove(folders[i].getServerId());
		}
		if(defaultPing != null) {
			defaultPing.unsubscribe(folders);
		}
		restart();
	}

	/**
	 * Example: folder "5" whose parent is "3", where "3" has parent "0", gets key "3/5". One
	 * builder is reused and cleared for each folder.
	 */
	private void buildFolderKeys(Folder[] folders) throws ActiveSyncException {
		List allFolders = easService.getAccountPreferences().getFolderStore().getFolders();
		StringBuilder builder = new StringBuilder();
		client.getLogger().debug(TAG,"Preparing Z7 Relay specific folder keys for IAS:");
		for (int i = 0; i < folders.length; ++i) {
			builder.setLength(0);
			builder.append(folders[i].getServerId());
			appendFolderPath(folders[i], allFolders, builder);
			
			folderKeys.put(folders[i].getServerId(), builder.toString());
			
			client.getLogger().debug(TAG,(new StringBuilder(" -- EAS serverId: ")).append(folders[i].getServerId()).append(", IAS id: ").append(builder.toString()).toString());
			
		}
	}

	/**
	 * Prepends the parent id and '/', finds the parent by server id in allFolders, and recurses on
	 * it. It ends at a null, empty or "0" parent id, and throws when a parent is absent from the
	 * list.
	 */
	private void appendFolderPath(Folder folder, List allFolders, StringBuilder builder) throws ActiveSyncException {
		String pid = folder.getParentId();
		if (pid == null || pid.length() == 0 || "0".equals(pid))
			return;
		// Both inserts go to position 0, so '/' then pid yields "pid/" in front of the existing
		// text.
		builder.insert(0, '/').insert(0, pid);
		boolean found = false;
		Iterator iterator = allFolders.iterator();
		do {
			if (!iterator.hasNext())
				break;
			Folder parent = (Folder) iterator.next();
			if (pid.equals(parent.getServerId())) {
				found = true;
				appendFolderPath(parent, allFolders, builder);
				break;
			}
		} while (true);
		// The message carries the partial path built so far.
		if (!found)
			throw new ActiveSyncException(EasException.CODE_FOLDER_NOT_FOUND_BY_ID, (new StringBuilder("folder with ID=")).append(pid).append(" not found! Ignoring sync of the folder: ").append(builder.toString()).toString());
		else
			return;
	}

	/**
	 * Returns a new list of the key values, in HashMap iteration order rather than subscription
	 * order.
	 */
	public List getFolderKeys() {
		List keys = new ArrayList(folderKeys.size());
		Iterator iterator;
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, TAG, " -- IAS polling folders:");
		for (iterator = folderKeys.values().iterator(); iterator.hasNext();) {
			String s = (String) iterator.next();
			keys.add(s);
			if (Z7Logger.isLoggable(Level.FINE))
				Z7Logger.log(Level.FINE, TAG, (new StringBuilder("   -- ")).append(s).toString());
		}

		return keys;
	}

	public synchronized void onStartAcknowledged(PollingStartTask t) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, TAG, "Polling start acknowledge received");
		// Once IAS polling is confirmed, the default ping is stopped and the traffic listener is
		// removed, so the server-side polling alone covers the account.
		pollingState = POLLING_ON;
		
        if (defaultPing != null) {
            SessionManager.getInstance().getSession(easService.getAccountId()).getHttpClient().removeListener(this);
            if (defaultPing.isActive()) {
                defaultPing.stop();
            } else {
    			if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO,TAG,"Cannot stop default ping! Default ping controller elready stopped!");
            	
            }
        } else {
			if (Z7Logger.isLoggable(Level.SEVERE))
            Z7Logger.log(Level.SEVERE,TAG,"Cannot stop default ping! Default ping controller not found!");
        }
        
        // A mismatched id is only logged; the slot is cleared regardless.
        if(currentTask.getId() != t.getId()) {
        	Log.e(TAG,"The token of the currently executing task (" + currentTask.getId() + ") is not the same as the token of acknowledged task (" + t.getId() + ")");
        }
        // Clearing the slot lets a request queued meanwhile, such as a stop issued while STARTING,
        // be submitted now.
        currentTask = null; // now we can execute a new pending request (if exists)
        executeNextRequest();
	}

	public synchronized void onStopAcknowledged(PollingStopTask t) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, TAG, "Polling stop acknowledge received");
		// The default ping was already halted in stop(), and the traffic listener is not re-added
		// here.
		pollingState = POLLING_OFF;
		if(currentTask.getId() != t.getId()) {
        	Log.e(TAG,"The token of the currently executing task (" + currentTask.getId() + ") is not the same as the token of acknowledged task (" + t.getId() + ")");
        }
		currentTask = null; // now we can execute a new pending request (if exists)
		executeNextRequest();
	}

	/**
	 * Every caller holds this object's lock. The state moves to STARTING or STOPPING at
	 * submission, not when the server replies.
	 */
	private void executeNextRequest() {
		// Only one request can be executed over HTTP at the same time
		if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,"Executing next polling request...");
		if(currentTask == null) {
			if(pendingTask != null) {
				currentTask = pendingTask;
				if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,"Submitting polling task: " + pendingTask);
				pendingTask = null;
				if(currentTask.getType() == SdTaskType.IAS_POLLING_START ) {
					pollingState = POLLING_STARTING;
				} else if(currentTask.getType() == SdTaskType.IAS_POLLING_STOP) {
					pollingState = POLLING_STOPPING;
				}

				currentTask.startWithTimeout(20000);
			} else {
				if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,"No request to execute. Ignoring...");
			}
		} else {
			if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,"There is currently running request: " + currentTask);
			if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG,"Waiting next request: " + pendingTask);
		}
	}
	
	@Override
	public void setListener(PingListener aListener) {
		if(defaultPing != null) {
			defaultPing.setListener(aListener);
		}
	}
	
	private void startDefaultPing() {
		if(defaultPing != null) {
			client.getLogger().info(TAG,"STARTING DEFAULT PING...");
			defaultPing.start();
			
		} else {
			client.getLogger().error(TAG,"STARTING DEFAULT PING... No default Ping controller found. This must never happen!");
		}
	}
	
	private void stopDefaultPing() {
		if(defaultPing != null) {
			if(defaultPing.isActive()) {
				client.getLogger().debug(TAG,"STOPPING DEFAULT PING...");
				defaultPing.stop();
			} else {
				client.getLogger().debug(TAG,"Default Ping controller is already stopped");
			}
		} else {
			client.getLogger().warn(TAG,"No default Ping controller found. This must never happen!");
		}
	}
	
	@Override
	public void requestImmediatePing() {
		// Single pings are allowed only while IAS polling is ON.
		if(!isActive()) {
			if(Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG,"The IAS polling is stopped. Most probably a sync is already running. Ignored...");
			return;
		}

		if(defaultPing != null) {
			if(Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "Scheduling a single PING request...");
			// The listener was removed on start acknowledgement; it is added again so that this
			// ping's HTTP traffic resets the keepalive timer.
			SessionManager.getInstance().getSession(easService.getAccountId()).getHttpClient().addListener(this);
			defaultPing.requestImmediatePing();
		} else {
			Log.e(TAG,"Scheduling a single PING request... No default Ping controller found. This must never happen!");
		}		
	}
	/**
	 * Observed EAS traffic cancels the keepalive send timer of the account's connection manager;
	 * nothing happens when there is no connection manager.
	 */
	public void notifyTraffic(){
		if(Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "EAS traffic observed. Triggering the onTransportDataSentOrReceived() on Z7 connection");
		ClientConnectionManager clientCM = easService.getSession().getConnectionManager();
		if(clientCM != null) {
			clientCM.getKeepaliveManager().cancelSendTimer();
		}
	}

	@Override
	public void onFinish() {
		notifyTraffic();
	}

	@Override
	public void onRequestStart() {
		notifyTraffic();
	}
	
	@Override
	public void restartFailedPing() {
		restart();
	}

	@Override
	public void reset() {
	}

	
}
