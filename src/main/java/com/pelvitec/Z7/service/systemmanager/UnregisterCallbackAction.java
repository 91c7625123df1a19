/*
 * Removes a ConnectionListener from the IZ7Common service's callbacks and logs it at finest level;
 * a RemoteException from the service propagates before the log line is written.
 */
package com.pelvitec.Z7.service.systemmanager;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.Z7Logger;

class UnregisterCallbackAction implements RemoteCallback<IZ7Common> {
    
    final SystemManagerImpl owner;
    final ConnectionListener listener;
    
    UnregisterCallbackAction(SystemManagerImpl owner, ConnectionListener listener) {
      this.owner= owner;
      this.listener= listener;
    }

    @Override
    public void execute(IZ7Common service) throws RemoteException {
      service.unregisterCallback(listener);
      Z7Logger.finest("SystemManagerImpl", "unregisterCallback " + listener);
    }
}
