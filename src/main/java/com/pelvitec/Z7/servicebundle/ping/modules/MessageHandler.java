/*
 * Runs a SourceModule's queued messages on the given looper, routing each by its what code to the
 * module's hooks while holding the module's wake lock and lock.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.logging.Level;

class MessageHandler extends Handler {
		
	final SourceModule module;

	MessageHandler(SourceModule module, Looper looper) {
		super(looper);
		this.module = module;
	}
	 
	public void handleMessage(android.os.Message msg) {
		
		// Messages still queued after destroy are dropped without touching the wake lock.
		if (module.destroyed == true) {
			return;
		}
		
		//acquire module wake lock before taking the module lock
		module.wakeLockOwner.acquireWakeLock(module.wakeLockName);
		
		module.lock.lock();
		
		try {
			switch (msg.what) {
			// Code 1 is MESSAGE_HEADER_RECEIVED, queued by onBundle with the bundle as data.
			case 1:
				this.module.processBundle(msg.getData());
					break;
	
			case (SourceModule.MESSAGE_REFRESH):
				this.module.handleMessage(msg);
				break;
	
			case (SourceModule.MESSAGE_STATUS_CHANGED):
				this.module.onStatusChanged((HashMap)msg.obj);
				break;
					
			// Codes with no case of their own, MESSAGE_CHECK_RELEVANCE among them, go to
			// onOtherMessage.
			default:
				this.module.onOtherMessage(msg);
				break;
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the handler thread keeps serving later
			// messages.
			if(Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.log(Level.SEVERE, "SourceModule",this.module.sourceIdStr + " processChange failed ", e);
		} finally {
			//release module wake lock
			module.wakeLockOwner.releaseWakeLock(module.wakeLockName);
			this.module.lock.unlock();
		}
	}
}
