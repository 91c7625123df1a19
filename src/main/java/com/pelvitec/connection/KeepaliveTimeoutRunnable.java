package com.pelvitec.connection;

class KeepaliveTimeoutRunnable implements Runnable {
	final KeepaliveManager owner;

	KeepaliveTimeoutRunnable(KeepaliveManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// False marks a reply timeout, which stops the receiver only if nothing arrived since the
		// keepalive.
		this.owner.handleSendFailure(false);
	}
}
