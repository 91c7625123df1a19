package com.pelvitec.connection;

class KeepaliveTimeoutRunnable implements Runnable {
	final KeepaliveManager owner;

	KeepaliveTimeoutRunnable(KeepaliveManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Runs when the reply timer expires. It queues the timeout on the keepalive handler, which
		// stops the receiver only if nothing arrived since the keepalive.
		this.owner.handler.sendEmptyMessage(KeepaliveManager.KEEPALIVE_TIMED_OUT);
	}
}
