/*
 * Runs a started, unbound Android service that keeps ping sources loaded and can wipe all ping
 * data. onCreate builds the shared wake-lock owner and the ModulesManager, then starts a
 * HandlerThread whose PingServiceHandler does initialize and obliterate work off the main thread.
 * Start intents are turned into messages for that handler by dispatchAction. The handler reaches
 * back into serviceLock and sourceManager, so both must exist before startHandler runs, and
 * releaseSourceManager may be called from both the handler thread and onDestroy.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.pelvitec.Z7.servicebundle.ping.modules.ModulesManager;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class PingCentralService extends Service {
	/**
	 * Same text the handler uses when it acquires the lock, so onDestroy releases under the
	 * matching tag.
	 */
	private final String tag = "com.valrevio.Z7.PING::PingCentralService"; 
	private Handler handler;
	PingWakeLockOwner serviceLock;
	ModulesManager sourceManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		serviceLock = new PingWakeLockOwner(getApplicationContext());
		sourceManager = new ModulesManager(getApplicationContext(),serviceLock);
		
		//DEBUG: device info
		{
			String model = Build.MODEL;
			String mfgr = Build.MANUFACTURER;
			String id = Build.ID;
			String productName = Build.PRODUCT;
			String brand = Build.BRAND; 
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "PingCentralService", "model: "+model+" mfgr: "+mfgr+" id: "+id+" product: "+productName+" brand: "+brand);
			}
		}

		startHandler();

		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		serviceLock.releaseWakeLock(tag);
		
		// Quitting the looper ends the handler thread; messages still queued are dropped
		// unhandled.
		handler.getLooper().quit();
		
		releaseSourceManager();
		
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO,"PingCentralService","onDestroy()");
		}
	}

	final void releaseSourceManager(){
		if (sourceManager!=null){
			sourceManager.destroy();
			// Nulling makes a second call a no-op: obliterate releases the manager, and the
			// onDestroy that follows its stopSelf calls this again.
			sourceManager = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST,"PingCentralService","onStartCommand  "+intent+" startId:"+startId);
		}
		
		if (intent != null && intent.getAction()!=null) {
			dispatchAction(intent.getAction(), intent);
		}

		// START_STICKY lets the system recreate the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}

	/*
	 * The ping service does not require to be bind with
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private synchronized void startHandler() {
		// Rebuilds only when there is no handler or its thread has died; with no ping accounts the
		// service stops itself instead of initializing.
		if ( handler == null || !handler.getLooper().getThread().isAlive() ){
			HandlerThread thread = PingUtils.startHandlerThread("PingCentralServiceHandler");
			handler = new PingServiceHandler(this, thread.getLooper());
			if (PingUtils.hasPingAccounts(getApplicationContext())) {
				handler.sendEmptyMessage(1);
			} else {
				stopSelf();
			}
		}
	}

	// Message codes handled by PingServiceHandler: 1 = initialize, 3 = obliterate
	private void dispatchAction(String action, Intent intent) {
		if ("ping_obliterate".equals(action)){
			Bundle data = intent.getExtras();
			Message msg = Message.obtain(handler, 3);
			msg.setData(data);
			msg.sendToTarget();
		}else if ("ping_initialize".equals(action)){
			Bundle data = intent.getExtras();
			Message msg = Message.obtain(handler, 1);
			msg.setData(data);
			msg.sendToTarget();
		}else if ("ping_review_all_sources".equals(action)){
			// Runs directly on the main thread that called onStartCommand, not through the
			// handler.
			sourceManager.refreshSources();
		}
	}
}
