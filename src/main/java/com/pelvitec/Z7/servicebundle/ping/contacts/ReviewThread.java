/*
 * Runs CallLogSource.reviewCallLog once, with a cutoff fixed at construction, on its own thread.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

class ReviewThread extends Thread {
	final CallLogSource owner;
	final long timestamp;
	ReviewThread(CallLogSource owner, long timestamp) {
		this.owner = owner;
		this.timestamp = timestamp;
	}
	@Override
	public void run() {
		owner.reviewCallLog(timestamp);
	}
}
