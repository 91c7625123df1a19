/*
 * Forwards an integer mode to the IZ7Common service's reportError call when the service holder
 * executes this action.
 */
package com.pelvitec.Z7.service.systemmanager;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.IZ7Common;

class SetModeAction implements RemoteCallback<IZ7Common> {

    final SystemManagerImpl owner;
    final int mode;
    
    SetModeAction(SystemManagerImpl owner, int mode) {
      this.owner= owner;
      this.mode= mode;
    }

    @Override
    public void execute(IZ7Common service) throws RemoteException {
      service.reportError(mode);
    }
}
