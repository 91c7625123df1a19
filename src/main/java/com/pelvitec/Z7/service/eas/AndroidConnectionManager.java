/*
 * Gives the EAS layer its Android pieces: an HTTP connector whose Wi-Fi lock is reference-counted,
 * a device-info object built on first use, a partial wake lock handle and a clock measured from
 * boot. The constructor builds both locks from the context's system services once, and the getters
 * then hand back the same instances. The wake lock wrapper counts nothing: it only tracks whether
 * it holds the lock. The Wi-Fi wrapper counts nested acquires, so overlapping requests from the
 * connector share one lock.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.impl.android.apache.ApacheHttpClientEasConnector;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.EasConnectionInfo;

public class AndroidConnectionManager implements ConnectionManager {
    public static final String TAG = "AndroidConnectionManager";
    private static final String WAKE_LOCK_NAME = "com.valrevio.Z7.ApacheHttpClientEasConnector";
    private EasConnector mEasConnector;
    private EasConnectionInfo mEasConnectionInfo;
    private Context fContext;
    private com.pelvitec.eas.network.impl.android.apache.ILock mLock;
    /**
     * Shared by every instance and bumped in each wake-lock wrapper's field initializer, so
     * wrappers are numbered 1, 2, 3 in creation order; the number only tags log lines.
     */
    private static int sLockCounter = 0;
    public AndroidConnectionManager(Context aContext) {
        fContext = aContext;
        PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
        mLock = new com.pelvitec.eas.network.impl.android.apache.ILock() {
            private int id = ++sLockCounter;
            // Makes acquire and release idempotent: a second acquire does not take the underlying
            // wake lock again, and a release with nothing held does nothing. One release therefore
            // undoes any number of acquires.
            private boolean isLocked = false;

            public void acquire() {
                Z7Logger.d(TAG, "[" + id + "] WakeLock.acquire() called");
            	if (!isLocked) {
	                wl.acquire();
	                Z7Logger.d(TAG, "[" + id + "] WakeLock acquired");
	                isLocked = true;
            	}
            }
            public void release() {
                Z7Logger.d(TAG, "[" + id + "] WakeLock.release() called");
            	if (isLocked) {
            		isLocked = false;
                    wl.release();
                    Z7Logger.d(TAG, "[" + id + "] WakeLock released");
            	}
            }
            
        };
        
        // The Wi-Fi lock is tagged with TAG and is only taken through the counting wrapper passed
        // to the connector below.
        final WifiManager.WifiLock wifiLock = ((WifiManager)aContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        mEasConnector = new ApacheHttpClientEasConnector(LoggerRegistry.getDefaultLogger(), new com.pelvitec.eas.network.impl.android.apache.ILock() {
            // Reference count of outstanding acquires. The Wi-Fi lock is taken only when the count
            // goes from 0 to 1 and dropped only when it returns to 0. For example, acquire,
            // acquire, release leaves it held, and a second release frees it. Both methods are
            // synchronized so the count stays consistent across threads.
            private int cnt = 0;
            public synchronized void acquire() {
                if (cnt == 0)
                    wifiLock.acquire();
                cnt++;
            }
            public synchronized void release() {
                cnt--;
                if (cnt == 0)
                    wifiLock.release();
            }
            
        });
    }
    
    @Override
    public EasConnectionInfo getEasConnectionInfo() {
        // Built on first request, so the device id hashing in its constructor runs once for this
        // manager.
        if(mEasConnectionInfo == null) {
            mEasConnectionInfo = new AndroidEasConnectionInfo(fContext);
        }
       
        return mEasConnectionInfo;
    }

    @Override
    public EasConnector getEasConnector() {
        return mEasConnector;
    }

    @Override
    public com.pelvitec.eas.network.impl.android.apache.ILock getWakeLock() {
        return mLock; 
    }

	/**
	 * Milliseconds since boot, including deep sleep, and unaffected by wall-clock changes, so it
	 * suits measuring intervals.
	 */
	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}
    
}
