/*
 * Declares the binder callback that receives either a ConnectorsResponse or an error result.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

public interface AvailableConnectorsCallback extends IInterface
{
    void onResult(ConnectorsResponse result) throws RemoteException;
    
    void onError(ErrorResult error) throws RemoteException;
}
