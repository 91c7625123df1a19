/*
 * Application base that finds its own process name at startup and initializes the logger with it,
 * so each process gets a logger name of its own. isEngineProcess later relies on the same name.
 */
package com.pelvitec.Z7.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Base class for setting up logger.
 */
public class Z7Application extends Application
{
    private String processName;

    @Override
    public void onCreate() {
        super.onCreate();

        processName = findProcessName();

        // Colons become hyphens; for example, a process named app:engine is passed to the logger
        // as app-engine.
        Z7Logger.init(this, processName.replace(':', '-'));
        Z7Logger.finest("Z7Application", "App process: " + processName + " ("
                + Process.myPid() + ")");
    }

    private String findProcessName() {
        ActivityManager act = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Matches the running process list against this process id. If nothing matches, startup
        // fails with the RuntimeException below.
        for (RunningAppProcessInfo info : act.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }

        throw new RuntimeException("My process not found from running processes");
    }

    protected boolean isEngineProcess() {
        // True for any process whose name contains "engine" anywhere, and false before onCreate
        // has set processName.
        return (processName != null && processName.contains("engine"));
    }
}
