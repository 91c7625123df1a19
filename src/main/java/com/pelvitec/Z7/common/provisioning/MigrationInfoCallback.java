/*
 * Declares the binder callback that delivers either a MigrationInfoResponse or an error result to
 * its implementer.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

public interface MigrationInfoCallback  extends IInterface
{
    void onResult(MigrationInfoResponse result) throws RemoteException;
    
    void onError(ErrorResult error) throws RemoteException;
}
