/*
 * Sends a configuration map to the IZ7Common service as event data with the constant event code 0,
 * passing on the same map object it was given.
 */
package com.pelvitec.Z7.service.systemmanager;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

import java.util.HashMap;

class SaveConfigAction implements RemoteCallback<IZ7Common> {
    
    final SystemManagerImpl owner;
    final HashMap config;
    
    SaveConfigAction(SystemManagerImpl owner, HashMap config) {
      this.owner= owner;
      this.config= config;
    }
    
    @Override
    public void execute(IZ7Common service) throws RemoteException {
      service.notifyEventData(0, config);
    }
}
