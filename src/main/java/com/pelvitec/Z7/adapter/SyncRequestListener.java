/*
 * Sends the sync request once the secondary service is available: it calls queryTotal with the
 * helper's account id, sync type and 1, then sets requested so the helper accepts sync-done
 * events.
 */
package com.pelvitec.Z7.adapter;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Email;

class SyncRequestListener
        implements RemoteCallback
{
    final SyncAdapterHelper helper;

    SyncRequestListener(SyncAdapterHelper parent)
    {
        this.helper = parent;
    }

    public void onSyncRequest(IZ7Email service)
            throws RemoteException {
        service.queryTotal(this.helper.accountId, this.helper.syncType, 1);
        // If queryTotal throws, the flag stays false and any later sync-done event is ignored.
        this.helper.requested = true;
    }

	@Override
	public void onResult(Object result) throws RemoteException{
		onSyncRequest((IZ7Email) result);		
	}

}
