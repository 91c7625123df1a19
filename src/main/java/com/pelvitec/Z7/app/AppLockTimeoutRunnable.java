/*
 * Timer task for the app lock. When it runs, it clears AppLock.lockHandler. If there is a current
 * activity with a password set, it compares the time since the last recorded usage with the lock
 * delay, and then either requires password entry or schedules itself again for the time left.
 */
package com.pelvitec.Z7.app;

import android.content.Context;

import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

final class AppLockTimeoutRunnable implements Runnable {
    final Context context;
    
    AppLockTimeoutRunnable(Context context) {
        this.context = context;
    }
    
    public void run() {
        AppLock.lockHandler = null;
        
        if (AppLock.currentActivity != null && AppLock.hasPassword(AppLock.currentActivity)) {
            final Z7Preferences preferences = PreferencesProvider.forGlobal(this.context);
            long lastUsageTime = preferences.getLong(
                    "setting_app_lock_last_app_usage_time", -1);
            
            // Example: with a delay of 60000 ms and a last use 45000 ms ago, remaining is 15000,
            // so the check runs again 15 s later. A missing usage time of -1 makes the elapsed
            // time huge, so the app locks at once.
            long remaining = AppLock.getLockDelayMillis(AppLock.currentActivity) - (System.currentTimeMillis() - lastUsageTime);
            if (remaining <= 0) {
                Z7Logger.info("AppLock", "App locked due to timeout.");
                preferences.newEditor().putBoolean(
                        "setting_app_lock_password_validation_requested", true)
                        .commit();
                AppLock.requirePasswordEntry();
            } else {
                // Not yet expired: check again once the remaining time has passed
                AppLock.scheduleLock(this.context, remaining);
            }
        }
    }
}
