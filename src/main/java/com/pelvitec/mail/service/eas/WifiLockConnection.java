/*
 * Keeps a Wi-Fi lock held while any request is in flight. The first beforeRequest acquires it and
 * the last matching afterRequest releases it.
 */
package com.pelvitec.mail.service.eas;

import android.net.wifi.WifiManager;

import com.pelvitec.eas.http.RequestLifecycle;

class WifiLockConnection implements RequestLifecycle {
	final EasConnector owner;
	final WifiManager.WifiLock wifiLock;
	private int refCount;

	WifiLockConnection(EasConnector owner, WifiManager.WifiLock wifiLock) {
		this.owner = owner;
		this.wifiLock = wifiLock;
		this.refCount = 0;
	}
	
	@Override
	public synchronized void beforeRequest() {
		// For two overlapping requests the count goes 1, 2, 1, 0, so the lock is acquired once and
		// released once.
		if (refCount == 0) {
			wifiLock.acquire();
		}
		
		++refCount;
	}

	@Override
	public synchronized void afterRequest() {
		--refCount;
		if (refCount == 0) {
			wifiLock.release();
		}
	}
}
