package com.pelvitec.Z7.servicebundle.ping;

import android.content.Context;
import android.os.PowerManager;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * Class to manage WakeLocks.
 */
public class PingWakeLockOwner {
	
	/** Context. */
	private Context context;
	
	/** WakeLocks by name. */
	private HashMap locks;
	
	/**
	 * Instantiates a new ping wake lock owner.
	 * 
	 * @param context the context
	 */
	public PingWakeLockOwner(Context context){
		this.context = context;										// save context
		locks = new HashMap();										// allocate the lock map
	}
	
	/**
	 * Acquire the wake lock given the name.
	 * 
	 * @param wakeLockName the wake lock name
	 */
	public synchronized void acquireWakeLock(String wakeLockName) {
		// A WakeLock is created per name on first acquire and reused after that. The map is
		// guarded by this object's monitor.
		PowerManager.WakeLock lock = (PowerManager.WakeLock) locks.get(wakeLockName);
		if (lock == null) {
			PowerManager pm = (PowerManager)
				context.getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					wakeLockName);
			locks.put(wakeLockName, lock);
		}
		// Android wake locks are reference counted by default, so each acquire must be matched by
		// one release.
		lock.acquire();
		if(Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "PingWakeLockOwner", "WakeLock Acquired " + wakeLockName);
		}
	}

	/**
	 * Release the wake lock give the name.
	 * 
	 * @param wakeLockName the wake lock name
	 */
	public synchronized void releaseWakeLock(String wakeLockName) {
		PowerManager.WakeLock lock = (PowerManager.WakeLock) locks.get(wakeLockName);
		if (lock != null) {
			lock.release();
			if(Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(Level.INFO, "PingWakeLockOwner", "WakeLock Released " + wakeLockName);
			}
			// The entry is dropped only once the lock is no longer held, so nested acquires of one
			// name keep sharing the same lock.
			if(!lock.isHeld()){
				locks.remove(wakeLockName);
			}
		}
		else
		{
			if(Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.log(Level.SEVERE, "PingWakeLockOwner", "Error - WakeLock Release Failed. No WakeLock Found for - " + wakeLockName);
			}
		}
	}
}
