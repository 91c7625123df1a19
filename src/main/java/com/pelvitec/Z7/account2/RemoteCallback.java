package com.pelvitec.Z7.account2;

import android.os.RemoteException;

/**
 * A call to run against an engine service. Implementations either take the untyped proxy in
 * onResult, or name the service type T and take it in execute; each form calls the other.
 */
public interface RemoteCallback<T> {

    /**
     * apiService is the proxy from ServiceBinder.createProxy, which is null if the service has
     * disconnected.
     */
    @SuppressWarnings("unchecked")
    public default void onResult(Object apiService) throws RemoteException {
        execute((T) apiService);
    }

    public default void execute(T apiService) throws RemoteException {
        onResult(apiService);
    }

}
