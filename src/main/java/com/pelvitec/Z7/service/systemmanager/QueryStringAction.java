/*
 * Fetches one string value by key from the IZ7Common service and passes it to an optional
 * Callback.
 */
package com.pelvitec.Z7.service.systemmanager;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class QueryStringAction implements RemoteCallback<IZ7Common> {
    
    final SystemManagerImpl owner;
    final String key;
    final Callback callback;
    
    QueryStringAction(SystemManagerImpl owner, String key, Callback callback) {
      this.owner= owner;
      this.key= key;
      this.callback= callback;
    }

    @Override
    public void execute(IZ7Common service) throws RemoteException {
      String value= service.fetchValue(key);
      // A null callback is allowed: the fetch still happens and its result is discarded. onResult
      // runs on whatever thread executes this action.
      if (null != callback) {
        callback.onResult(value);
      }
    }
}
