/*
 * Handler task that completes one avatar fetch. It removes the user from activeRequests and, if a
 * request was there, cancels that request's timeout, saves the data and schedules the next pending
 * pass. A reply with no active request, for example after a timeout or a deletion, is logged and
 * dropped.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.Z7Logger;

class AvatarReceiveTask implements Runnable {
	
	final AvatarManager manager;

	final String username;
	final byte[] avatarData;
	final String hash;
	
	AvatarReceiveTask( AvatarManager manager, String username, byte[] data, String hash ) {
		this.manager = manager;
		this.username = username;
		this.avatarData = data;
		this.hash = hash;
	}

	@Override
	public void run() {
        final AvatarRequest currentRequest = (AvatarRequest) manager.activeRequests.remove(username);
        
        if (currentRequest == null) {
        	Z7Logger.warning("AvatarManager", "No matching request found for received " +
        			"avatar response for " + username);
        } else {
        	manager.handler.removeMessages(AvatarManager.ACTION_AVATAR_TIMEOUT, currentRequest);
     		// The hash stored is currentRequest.hash, the one the fetch was started for, which
     		// later passes compare against.
     		manager.store.saveAvatar(username, avatarData, hash, currentRequest.hash);
     		manager.handler.sendEmptyMessage(AvatarManager.ACTION_PROCESS_PENDING);
        }
   
	}

}
