package com.pelvitec.Z7.account2;

import android.os.RemoteException;

public interface RemoteCallback {

    /**
     * apiService is the proxy from ServiceBinder.createProxy, which is null if the service has
     * disconnected.
     */
    public void onResult(Object apiService) throws RemoteException;

}
