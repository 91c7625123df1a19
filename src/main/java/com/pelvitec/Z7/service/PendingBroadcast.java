/*
 * Runnable for a delayed broadcast scheduled by EventBroadcaster. When run it drops its token from
 * the owner's pending map, then broadcasts the intent under the stored permission.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;

class PendingBroadcast implements Runnable {
    
    
    final String permission;
    final Intent intent;
    final Object token;
    final EventBroadcaster owner;
    
    PendingBroadcast(final EventBroadcaster owner, Object token, Intent intent, String permission) {
        this.owner = owner;
        this.token = token;
        this.intent = intent;
        this.permission = permission;
    }
    
    @Override
    public void run() {
        // Removing the token first lets a later send with the same token create a new broadcast.
        owner.pendingEvents.remove(token);                        
        owner.context.sendBroadcast(intent, permission);
    }
    
    
}
