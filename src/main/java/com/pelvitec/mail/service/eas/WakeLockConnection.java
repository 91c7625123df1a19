/*
 * Keeps a wake lock held from the start of a request until it ends. A flag makes repeated
 * beforeRequest calls acquire the lock once, and lets afterRequest release it only while it is
 * held.
 */
package com.pelvitec.mail.service.eas;

import android.os.PowerManager;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.http.RequestLifecycle;

class WakeLockConnection implements RequestLifecycle {
	final EasConnector owner;
	final PowerManager.WakeLock wakeLock;
	private int refCount;
	private boolean held;

	WakeLockConnection(final EasConnector owner, final PowerManager.WakeLock wakeLock) {
		this.owner = owner;
		this.wakeLock = wakeLock;
		// Each instance takes the next value of the shared connector counter. It only labels the
		// log lines and does not count acquisitions.
		this.refCount = ++EasConnector.sessionCount;
		this.held = false;
	}

	@Override
	public void beforeRequest() {
		Z7Logger.fine("AndroidConnectionManager", "[" + refCount + "] WakeLock.acquire() called");
		if (!held) {
			wakeLock.acquire();
			Z7Logger.fine("AndroidConnectionManager", "[" + refCount + "] WakeLock acquired");
			held = true;
		}
	}

	@Override
	public void afterRequest() {
		Z7Logger.fine("AndroidConnectionManager", "[" + refCount + "] WakeLock.release() called");
		if (held) {
			held = false;
			wakeLock.release();
			Z7Logger.fine("AndroidConnectionManager", "[" + refCount + "] WakeLock released");
		}
	}
}
