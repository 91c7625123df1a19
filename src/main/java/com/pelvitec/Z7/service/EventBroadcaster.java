/*
 * Sends intents as Android broadcasts limited to receivers holding a permission chosen per client,
 * either at once or after a delay on a Handler bound to the given looper. Delayed sends are
 * coalesced by token: pendingEvents maps each token to the PendingBroadcast posted for it until
 * that broadcast runs and removes itself.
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

public class EventBroadcaster implements IntentSender {
    
    Map pendingEvents = Collections.synchronizedMap(new HashMap());
    
    Context context;
    
    private Handler handler;

    private ClientConfigManager clientConfigManager;
    
    
    public EventBroadcaster(Context c, ClientConfigManager clientConfigManager, Looper looper) {
        context = c;
        this.clientConfigManager = clientConfigManager;
        handler = new Handler(looper);
    }

    @Override
    public void send(Intent event, Object token, int clientId, long delay, boolean isCancelPrevious) {
        Z7Logger.finest("Z7EventBroadcaster", "BroadcastEvent action:" + event.getAction() + ";token:" + token + ";clientId:" + clientId + ";delay:" + delay + ";removePending:" + isCancelPrevious);
        
        // An existing entry is reused, so a repeat send with the same token keeps the first intent
        // and permission.
        Runnable r = (Runnable) pendingEvents.get(token);
        if (r == null) {
            String permission = getPermission(clientId); 
            PendingBroadcast broadcast = new PendingBroadcast(this, token, event, permission);
            pendingEvents.put(token, broadcast);
            r = broadcast;
        }
        // Without cancelling, the same runnable is posted again and the broadcast fires once per
        // posting.
        if (isCancelPrevious) {
            handler.removeCallbacks(r);
        }
        handler.postAtTime(r, SystemClock.uptimeMillis() + delay);
    }
    
    @Override
    public void send(Intent event, int clientId) {
        String permission = getPermission(clientId);
        context.sendBroadcast(event, permission);
    }

	private String getPermission(int clientId) {
		String permission = null;
        // Client 0, or a client with no configured permission, gets the default events permission.
        if (clientId == 0) {
            permission = "com.valrevio.Z7.permission.ACCESS_EVENTS";
        } else {
        	permission = clientConfigManager.getPermissionForClient(clientId);
        }
        
        if (permission == null) {
            permission = "com.valrevio.Z7.permission.ACCESS_EVENTS";
        }
		return permission;
	}

}
