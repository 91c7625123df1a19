/*
 * Adapts a sync task's completion to the remote folder-update callback. The boolean outcome is
 * wrapped in an UpdateFoldersResponse and sent; nothing is sent when no callback was given, and a
 * RemoteException is logged and swallowed.
 */
package com.pelvitec.Z7.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;
import com.pelvitec.Z7.service.eas.task.SyncCallback;
import com.pelvitec.Z7.shared.Z7Logger;

class UpdateFoldersCallback implements SyncCallback {
	final EmailAdapter adapter;
	final com.pelvitec.Z7.common.pim.UpdateFoldersCallback callback;
	
	UpdateFoldersCallback(EmailAdapter adapter, com.pelvitec.Z7.common.pim.UpdateFoldersCallback callback) {
		this.adapter = adapter;
		this.callback = callback;
	}

	@Override
	public void onComplete(boolean result) {
		try {
			if (callback != null) {
				callback.onResult(new UpdateFoldersResponse(result));
			}
		} catch (RemoteException e) {
			Z7Logger.warning("Z7EmailAdapter", "Remote exception in the " +
					"UpdateFoldersCallback", e);
		}
	}
}
