/*
 * Registers a ConnectionListener with the IZ7Common service with no filter, then tells the
 * listener it is registered.
 */
package com.pelvitec.Z7.service.systemmanager;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.shared.Z7Logger;

class RegisterCallbackAction implements RemoteCallback<IZ7Common> {
    
    final SystemManagerImpl owner;
    final ConnectionListener listener;
    
    RegisterCallbackAction(SystemManagerImpl owner, ConnectionListener listener) {
      this.owner= owner;
      this.listener= listener;
    }

    @Override
    public void execute(IZ7Common service) throws RemoteException {
      service.registerCallbackWithFilter(listener, null);
      // Runs only after registerCallbackWithFilter returns; a RemoteException skips this notice
      // and the log line.
      listener.onCallbackRegistered();
      Z7Logger.finest("SystemManagerImpl", "registerCallback " + listener);
    }
}
