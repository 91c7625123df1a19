/*
 * Supplies the sync layer with its Android dependencies: a partial wake lock for the request
 * lifecycle, a Wi-Fi lock wrapped into the HTTP client, lazily built device info, and a
 * boot-relative clock. Both locks are created once in the constructor and handed to wrappers that
 * receive this connector.
 */
package com.pelvitec.mail.service.eas;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.activesync.http.HttpClient2;
import com.pelvitec.activesync.http.SyncContext;
import com.pelvitec.eas.http.ApacheHttpEasConnector;
import com.pelvitec.eas.http.RequestLifecycle;
import com.pelvitec.activesync.logging.LoggerRegistry;

public class EasConnector implements SyncContext {

	static int sessionCount = 0;
	
	private Context context;
	private HttpClient2 connectionManager;
	private RequestLifecycle wakeLockManager;
	
	private AbstractEasRequest session;
	
	
	public EasConnector(Context context) {
		this.context = context;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.valrevio.Z7.ApacheHttpClientEasConnector");
		wakeLockManager = new WakeLockConnection(this, wl);
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AndroidConnectionManager");
		connectionManager = new ApacheHttpEasConnector(LoggerRegistry.getDefaultLogger(), new WifiLockConnection(this, wifiLock));
	}
	
	@Override
	public AbstractEasRequest getDeviceInfo() {
		// Built on the first call and then reused for the life of this connector.
		if (session == null) {
			session = new AndroidEasConnectionInfo(context);
		}
		
		return session;
	}
	
	@Override
	public HttpClient2 getHttpClient() {
		return connectionManager;
	}

	@Override
	public RequestLifecycle getTransport() {
		return wakeLockManager;
	}

	@Override
	public long getTimestamp() {
		// Milliseconds since boot, counting deep sleep, so measured intervals are not disturbed by
		// wall-clock changes.
		return SystemClock.elapsedRealtime();
	}
}
