/*
 * Serves only manual sync requests: it reads the account's internal id and the authority's content
 * code, then blocks the sync thread until a remote service reports the update done or a timeout
 * elapses. The helper runs service actions on its own HandlerThread. Once the common service
 * connects, it registers a callback listener and asks the email service to check content updates.
 * A matching done event, or a failure to start, notifies the lock and wakes the waiting thread.
 * Cleanup then unregisters the listener, unbinds both services and stops the thread.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.api.CommonServiceSource;
import com.pelvitec.Z7.api.EmailServiceSource;
import com.pelvitec.Z7.api.ServiceHolder;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.util.logging.Level;

public class Z7SyncAdapter extends AbstractThreadedSyncAdapter {
	/** log tag */
	private static final String TAG = "Z7SyncAdapter";
	/** maximum time we can wait for sync */
	protected static final long MAX_SYNC_TIME_BEFORE_TIMEOUT = 120 * 1000;

	public Z7SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Decode contentId by authority
	 */
	public static int getContentIdByAuthority(final String authority) {
		// Maps a sync authority to the content code passed to the email service. The contacts
		// authority gives 258, either calendar name gives 257, and anything else, including null,
		// falls through to 256; for example "com.android.calendar" yields 257.
		if (ContactsContract.AUTHORITY.equals(authority)) {
			return 258;
        } 
		if ("com.android.calendar".equals(authority) 
				|| "calendar".equals(authority)) {
			return 257;
		}
	     return 256;
    }

	/** {@inheritDoc} */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// A missing manual flag defaults to false, so such requests take the ignored automatic
		// path.
		boolean isManual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "onPerformSync " + account + " auth:"+ authority + 
					" B:" + extras + " cp:" + provider + " Manual:" + isManual + " Result: " + syncResult);
		}
		
		// only manual sync requests are served
		if (isManual) {
			AccountManagementHelper amHelper = AccountManagementHelper.get(getContext());
			int accountId = amHelper.getAccountId(account);
			int contentId = getContentIdByAuthority(authority);
			
			// getAccountId returns 0 when the account has no parsable internal id or cannot be
			// read by this process, so only positive ids start a sync.
			if (accountId > 0) {
				// Forced is true here, so the helper requests the update without asking whether
				// the relay is connected.
				SyncAdapterHelper helper = 
					new SyncAdapterHelper(getContext(), accountId, contentId, true);
				helper.doBlockingContentUpdate();	
			}
		} else {
			Z7Logger.i(TAG, "Automatic sync request received. Ignoring...");
		}
	}
	
	/**
	 * This is a simple helper class which is capable of synchronizing content synchronously. 
	 * It waits until content update is finished.
	 * 
	 */
	static class SyncAdapterHelper {
		/** context */
		Context context;
		/** account id */
		final int accountId;
		/** content id */
		final int contentId;
		/** lock */
		final Object lock = new Object();
		/** force sync or only when connected */
		boolean isForced;
		/** common service stub */
		ServiceHolder<IZ7Common> commonService;
		/** email service stub */
		ServiceHolder<IZ7Email> emailService;
		/** handler running the service actions */
		Handler handler;
		/** starts the content update once the common service is connected */
		private UsingRemote<IZ7Common> bindingAction = new UsingRemote<IZ7Common>() {
			public void use(IZ7Common common) throws RemoteException {
				Z7Logger.i(TAG, "Connected to service");
				boolean accountUpdateStarted = false;
				try {
					// With isForced false, the update runs only when the relay is connected. The
					// listener is registered before the update is requested so that the done event
					// can reach handleCallback.
					if (isForced || common.isRelayConnected()) {
						common.registerCallback(listener, null);
						emailService.runConnected(handler, checkUpdatesAction);
						accountUpdateStarted = true;
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// When the update was not started, because the relay was disconnected or a remote
				// call failed, the waiting thread is woken at once instead of sleeping out the
				// full timeout.
				if (!accountUpdateStarted) {
					notifyLock();	
				}
			};
		};
		/** checks updates on connected service */
		private final UsingRemote<IZ7Email> checkUpdatesAction = new UsingRemote<IZ7Email>() {
			public void use(IZ7Email service) throws RemoteException {
				service.checkContentUpdates(accountId, contentId, 1);
			}
		};

		SyncAdapterHelper(Context context, int accountId, int contentId, boolean isForced) {
			super();
			this.context = context;
			this.accountId = accountId;
			this.contentId = contentId;
			this.isForced = isForced;
			this.commonService = new ServiceHolder<IZ7Common>(context, new CommonServiceSource(context));
			this.emailService = new ServiceHolder<IZ7Email>(context, new EmailServiceSource(context));
		}

		/**
		 * Adds a callback listener to the service
		 */
		private final IZ7ServiceCallback.Stub listener = new IZ7ServiceCallback.Stub() {
			public void callback(Bundle data) throws RemoteException {
				int eventId = data.getInt("event-id");
				// Events without a result key are dropped; the result value is read as the
				// reporting account id.
				if (data.containsKey("result")) {
					int accountId = data.getInt("result");
					handleCallback(Z7ServiceConstants.SystemCallbackType.fromId(eventId), accountId);
				}
			}

			@Override
			public void callback2(Z7ServiceCallback serviceCallback) throws RemoteException {
				handleCallback(serviceCallback.getSystemCallbackType(), serviceCallback.getAccountId());
			}
		};

		/**
		 * Performs synchronization of declared content.
		 * Waits until content update transaction is finished.
		 */
		void doBlockingContentUpdate() { 
			HandlerThread thread = new HandlerThread("SyncAdapterHelper");
			thread.start();
			try {
				// Service actions are posted to this thread's looper because the calling thread is
				// about to block in wait.
				this.handler = new Handler(thread.getLooper());
				// Holding the lock across runConnected and wait means a completion signalled from
				// the handler thread cannot run notifyAll until wait has released the lock, so a
				// quick completion is not lost.
				synchronized (lock) {
					commonService.runConnected(handler, bindingAction);
					// Waits at most 120 seconds and returns the same way on notify or timeout, so
					// the outcome of the sync is not distinguished.
					lock.wait(MAX_SYNC_TIME_BEFORE_TIMEOUT);
				}
			} catch (InterruptedException e) {
				// interrupted while waiting - finish
			} finally {
				// Cleanup runs on every exit path. The listener is unregistered only while the
				// common service is still connected, and a remote failure there is logged without
				// stopping the unbinding.
				if (commonService.isConnected()) {
					try {
						commonService.getService().unregisterCallback(listener);
					} catch (RemoteException e) {
						Z7Logger.w(TAG, "Could not unregister: " + e.getMessage());
					}
				}
				emailService.unbind();
				commonService.unbind();
				// Quits the looper so that each sync does not leave a thread behind.
				thread.quit();
			}
		}

		/**
		 * handle service callback
		 */
		void handleCallback(Z7ServiceConstants.SystemCallbackType eventId, int callbackAccountId) {
			if (eventId == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE) {
				// Done events carrying other account ids are ignored, so only this helper's own
				// account wakes the waiter.
				if (callbackAccountId == accountId) {
					Log.d(TAG, "sync(" + contentId + ") done for account " + callbackAccountId);
					notifyLock();
				}
			}
		}

		/**
		 * unlock pending content update
		 */
		void notifyLock() {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
}
