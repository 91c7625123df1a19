/*
 * Sends intents as broadcasts restricted by a permission picked for the target client. The delayed
 * variant keeps one Runnable per token in a synchronized map and posts it on a Handler bound to
 * the supplied Looper, so repeated calls with the same token reschedule the same broadcast. The
 * Runnable drops its token from the map just before sending, and the next call then builds a fresh
 * one.
 */
package com.pelvitec.Z7.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Z7EventBroadcaster implements EventBroadcaster {
    public static final String TAG = "Z7EventBroadcaster";
    
    private Map<Object, Runnable> pendingBroadcasts = Collections.synchronizedMap(new HashMap<Object, Runnable>());
    
    private Context mContext;
    private Handler mHandler;
    private ClientConfigurationManager mClientManager;
    
    public Z7EventBroadcaster(Context context, ClientConfigurationManager clientManager, Looper looper) {
        mContext = context;
        mClientManager = clientManager;
        mHandler = new Handler(looper);
    }
    
    @Override
    public void broadcastEvent(final Intent intent, final Object token, final int clientId, 
            long delay, boolean removePendingBroadcasts) {
        Z7Logger.v(TAG, "BroadcastEvent action:" + intent.getAction() + 
                ";token:" + token + ";clientId:" + clientId + ";delay:" + delay + ";removePending:" + removePendingBroadcasts);
        
        // While a broadcast for this token is still pending, the stored Runnable is reused, so
        // this call's intent and clientId are not used; it only changes when that Runnable runs.
        Runnable broadcast = pendingBroadcasts.get(token);
        if (broadcast == null) {
            final String permission = getPermission(clientId);
            broadcast = new Runnable() {
                @Override
                public void run() {
                    pendingBroadcasts.remove(token);
                    mContext.sendBroadcast(intent, permission);
                }
            };
            pendingBroadcasts.put(token, broadcast);
        }
        
        // Without removal, the same Runnable is queued again and sends once per posting, because
        // each run sends even after its token has left the map.
        if (removePendingBroadcasts) {
            mHandler.removeCallbacks(broadcast);
        }
        mHandler.postAtTime(broadcast, SystemClock.uptimeMillis() + delay);
    }
    
    @Override
    public void broadcastEvent(Intent intent, int clientId) {
        final String permission = getPermission(clientId);
        mContext.sendBroadcast(intent, permission);
    }
    
    /**
     * Client 0 gets the default permission directly; any other id asks the client manager and
     * falls back to the default when it returns null.
     */
    private String getPermission(int clientId) {
        String permission;
        if (clientId == 0) {
            permission = "com.valrevio.Z7.permission.ACCESS_EVENTS";
        } else {
            permission = mClientManager.getClientPermission(clientId);
        }
        
        if (permission == null) {
            permission = "com.valrevio.Z7.permission.ACCESS_EVENTS";
        }
        return permission;
    }
}
