/*
 * Sets the instant-messaging service active or inactive from the flag its dispatcher chose, then
 * notifies the callback.
 */
package com.pelvitec.Z7.account2;

import android.os.RemoteException;

import com.pelvitec.Z7.common.im.ImApi;

class DispatchTask implements RemoteCallback {
    final CallbackDispatcher owner;
    final boolean success;
    final Callback callback;

    DispatchTask(CallbackDispatcher dispatcher, boolean enabling,
        Callback listener) {
        owner = dispatcher;
        success = enabling;
        callback = listener;
    }

    @Override
    public void onResult(Object result) throws RemoteException {
        dispatch((ImApi) result);
    }

    public void dispatch(ImApi api) throws RemoteException {
        try {
            api.setActive(success);
        } finally {
            if (callback != null)
                callback.onResult(null);
        }
    }

}
