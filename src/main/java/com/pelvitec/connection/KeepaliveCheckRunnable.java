/*
 * Serves as the send timer's action and posts a fresh keepalive check to the manager.
 */
package com.pelvitec.connection;

class KeepaliveCheckRunnable implements Runnable {
	final KeepaliveManager owner;

	KeepaliveCheckRunnable(KeepaliveManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.scheduleKeepaliveCheck();
	}
}
