/*
 * Runnable that blocks its own thread for delayMs milliseconds on its own monitor and then asks
 * the mediator to send the next settings request.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.shared.Z7Logger;

class DelayedResume implements Runnable {
	
	final Z7ClientSettingsMediator mediator;
	final int delayMs;

	DelayedResume(Z7ClientSettingsMediator mediator, int delayMs) {
		this.mediator = mediator;
		this.delayMs = delayMs;
	}

	@Override
	public void run() {
		synchronized(this) {
			try {
				wait((long)delayMs);
			}
			catch (InterruptedException ignore) {}

			Z7Logger.fine("SDSettingsMediator", "Resuming settings sending NOW");
			mediator.sendNextRequest();
		}
		
	}
}
