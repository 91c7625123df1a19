/*
 * Drives keepalives on the connection looper. A connect posts KEEPALIVE_CHECK, and handling it
 * asks the strategy for a delay. It then either hands the wait to the send timer, whose
 * KeepaliveCheckRunnable posts the next check, or sends a heartbeat and starts the reply timer. A
 * reply through onKeepalive cancels the reply timer, reports success and posts a new check. A
 * failed send or an expired reply timer arrives as a message that reports failure and asks the
 * transport to stop its receiver. onDisconnected disables both timers.
 */
package com.pelvitec.connection;

import com.pelvitec.token.Result;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.LockingHandlerCallback;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.dynamicconfig.DynamicConfigurationListener;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.KeepaliveListener;

/** Manages sending of Keepalive requests and timer notification. */

public class KeepaliveManager implements Handler.Callback, DynamicConfigurationListener, ConnectionListener, KeepaliveListener{
	
	final static int KEEPALIVE_CHECK = 2;
	private final static int KEEPALIVE_SEND_FAILED = 8;
	final static int KEEPALIVE_TIMED_OUT = 9;
	private KeepaliveConfiguration config;
	final TransportConnection transport;
	private final WakeLock wakeLock;
	/**
	 * Makes acquire and release idempotent, so the lock taken in onKeepalive is released once by
	 * the check it posts.
	 */
	private boolean keepaliveLockHeld;
	final Handler handler;
	private final InactivityCallback sendTimer,timeoutTimer;
	private final AppContext appContext;
	KeepAliveStrategy strategy;

	public KeepaliveManager(AppContext appContext, TransportConnection transport ,InactivityHandler inactivityTimer,
			Looper connectionLooper, KeepaliveConfiguration config, WakeLock wakeLock){
		this.appContext=appContext;
		this.transport = transport;
		this.config = config;
		this.wakeLock = wakeLock;
		// The messages run on connectionLooper, so the keepalive state is touched from that
		// thread.
		this.handler = new Handler(connectionLooper, new LockingHandlerCallback(wakeLock, this));
		
		transport.addListener(this);
		// Built from the config here and again on an immediate config change; between those it
		// keeps the learned interval across checks.
		strategy = new KeepAliveStrategyImpl(config);
		
		this.sendTimer = inactivityTimer.createCallback("keepaliveSend", new KeepaliveSendCallback(this), new KeepaliveCheckRunnable(this));
		this.timeoutTimer = inactivityTimer.createCallback("keepaliveTimeout", new KeepaliveTimeoutCallback(this), new KeepaliveTimeoutRunnable(this));
	}
	
	@Override
	public void onConnected() {
		Z7Logger.finest("KeepaliveManager", "onConnect");
		scheduleKeepaliveCheck();
	}

	@Override
	public void onDisconnected() {
		Z7Logger.finest("KeepaliveManager", "onDisconnect");
		timeoutTimer.disable();
		sendTimer.disable();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Z7Logger.finest("KeepaliveManager", "handleMessage"+msg);
		boolean handled = false;
		switch (msg.what) {
		case KEEPALIVE_CHECK:
			long next = sendOrRescheduleKeepAlive();
			Z7Logger.fine("KeepaliveManager", "Keepalive nextCheck = "
					+ next);
			handled = true;
			break;
		case KEEPALIVE_SEND_FAILED:
			handleSendFailure(true);
			handled = true;
			break;
		case KEEPALIVE_TIMED_OUT:
			handleSendFailure(false);
			handled = true;
			break;
		}
		return handled;
	}

	final void scheduleKeepaliveCheck() {
		Z7Logger.finest("KeepaliveManager", "Checking keepalive sending");
		// Removing first keeps at most one pending check however many triggers arrive.
		this.handler.removeMessages(KEEPALIVE_CHECK);
		this.handler.sendEmptyMessage(KEEPALIVE_CHECK);
	}

	@Override
	public void onConfigFailed() {
	}

	@Override
	public void onConfigApplied(boolean immediate) {
		if (immediate) {
			// A fresh strategy rereads the config and drops the learned interval; a non-immediate
			// change leaves the current strategy in place.
			strategy = new KeepAliveStrategyImpl(this.config);
		}
	}

	@Override
	public void onKeepalive() {	
		// Held until the posted check runs, where sendOrRescheduleKeepAlive releases it in its
		// finally.
		acquireKeepaliveLock();
		(this.timeoutTimer).disable();
		this.strategy.onStateChanged(true);
		scheduleKeepaliveCheck();
		Message.obtain(this.appContext.getHandler(), 43).sendToTarget();
	}
	

	private long sendOrRescheduleKeepAlive() {
		Z7Logger.finest("KeepaliveManager", "sendOrRescheduleKeepAlive");
		long nextDelay = -1;
		try {
			nextDelay = strategy.scheduleDelay(transport.getLastActivityTime(),
					transport.getKeepAliveTime());
			// A positive delay means not due yet, 0 means send now, and -1 means keepalives are
			// off, so nothing is sent or timed.
			if (nextDelay > 0)
				sendTimer.observeActivity();
			else if (nextDelay == 0) {
					boolean ok = Result.isSuccess(transport
							.sendKeepAliveRequest());
					if (ok) {
						strategy.onTick();
						(this.timeoutTimer).observeActivity();
						Z7Logger.finest("KeepaliveManager",
								"Keepalive sent. Waiting for response");
					} else {
						Z7Logger.finest("KeepaliveManager",
								"Sending keepalive failed. Re-establishing connection ");
						// Handled as a later message, so the failure path runs after this lock
						// release and takes its own lock.
						handler.sendEmptyMessage(KEEPALIVE_SEND_FAILED);
					}
				}
		} finally {
			releaseKeepaliveLock();
		}
		return nextDelay;
	}

	final void handleSendFailure(boolean strategyFailed) {
		Z7Logger.finest("KeepaliveManager", "keepAliveSendFailedOrTimedOut");
		acquireKeepaliveLock();
		try {
			// A timeout counts only if nothing arrived since the keepalive went out; any later
			// activity shows the link still works.
			if (strategyFailed
					|| transport.getLastActivityTime() <= transport
							.getKeepAliveTime()) {
				Z7Logger.fine("KeepaliveManager", "Keepalive sending "
						+ (strategyFailed ? "failed" : "timed out"));
				notifyStrategyFailure();
				this.transport.requestReceiverStop();
			}
		} finally {
			releaseKeepaliveLock();
		}
	}

	public void notifyStrategyFailure() {
		this.strategy.onStateChanged(false);
	}

	public void cancelSendTimer() {
		if (this.sendTimer != null && this.sendTimer.isEnabled()) {
		this.sendTimer.observeActivity();
		}
	}

	private void acquireKeepaliveLock() {
		Z7Logger.finest("KeepaliveManager", "Getting keepalive lock");
		if (this.wakeLock != null && !this.keepaliveLockHeld) {
			this.wakeLock.acquire();
			this.keepaliveLockHeld = true;
		}
	}

	private void releaseKeepaliveLock() {
		Z7Logger.finest("KeepaliveManager", "Releasing keepalive lock");
		if (this.wakeLock != null && this.keepaliveLockHeld) {
			this.wakeLock.release();
			this.keepaliveLockHeld = false;
		}
	}
}
