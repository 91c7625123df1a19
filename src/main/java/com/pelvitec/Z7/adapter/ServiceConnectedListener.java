/*
 * Handles the moment the primary service is bound during a sync run. If the run is forced or the
 * service reports itself connected, it registers the helper's callback and requests the secondary
 * service, whose listener then sends the sync request. Otherwise, or when a remote call fails, it
 * wakes the waiting thread at once, so runSync does not sit out the full two-minute timeout.
 */
package com.pelvitec.Z7.adapter;

import android.os.RemoteException;
import android.util.Log;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.Z7Logger;

class ServiceConnectedListener implements RemoteCallback {

    final SyncAdapterHelper helper;

    ServiceConnectedListener(SyncAdapterHelper parent)
    {
        this.helper = parent;
    }

    public void onServiceConnected(IZ7Common service) {
        Z7Logger.info("Z7SyncAdapter", "Connected to service");
        boolean waitForCallback = false;
        try
        {
            if ( (this.helper.forced)||(service.isConnected()))
            {
                service.registerCallbackWithFilter(this.helper.serviceCallback,null);

                this.helper.secondaryServiceConnection.request(this.helper.handler, this.helper.syncRequestListener);
                waitForCallback = true;
            }
        }
        catch (RemoteException e){
            Log.e("Z7SyncAdapter", e.getMessage(), e);
        }
        if (!waitForCallback)
            this.helper.notifyWaiters();
    }

	@Override
	public void onResult(Object result) {
		onServiceConnected((IZ7Common) result);		
	}
}
