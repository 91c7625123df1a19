/*
 * Handles the service's messages on its handler thread: code 1 loads the ping sources, and code 3
 * releases the source manager, deletes all ping data through the content resolver and stops the
 * service. Each message holds the service's wake lock while it runs.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/*
 * The PingServiceHandler runs in the looper of the service's handler thread.
 */

class PingServiceHandler extends Handler{
	final PingCentralService service;
	
	public PingServiceHandler(PingCentralService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Acquired under the service's tag and released in finally, so the lock is dropped even
		// when processing throws; exceptions are logged, not rethrown, leaving the looper running.
		this.service.serviceLock.acquireWakeLock("com.valrevio.Z7.PING::PingCentralService");

		try{
			processMessage(msg);
		}catch(Exception x){
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE,"PingCentralService", "Error in service handler",x);
			}
		}finally{
			this.service.serviceLock.releaseWakeLock("com.valrevio.Z7.PING::PingCentralService");
		}
	}
	
	private void processMessage(Message msg) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO,"PingCentralService","Processing msg: "+msg.what);
		}
		
		// Codes other than 1 and 3 fall through the switch and do nothing.
		switch (msg.what) {
			case 1: // initialize
				this.service.sourceManager.load();
				break;
			case 3: // obliterate
				// The manager is released before the data is deleted; stopSelf then leads to
				// onDestroy, where releaseSourceManager finds null and does nothing.
				this.service.releaseSourceManager();
				Uri deleteAllUri = PingContactsContract.PING_DELETE_ALL_URI;
				this.service.getContentResolver().delete(deleteAllUri, null, null);
				this.service.stopSelf();
				break;				
			}
	}
	
}
