/*
 * Declares the binder callback that delivers either a folder update response or an error result.
 */
package com.pelvitec.Z7.common.pim;

import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

public interface UpdateFoldersCallback extends IInterface
{
    public void onResult(UpdateFoldersResponse result) throws RemoteException;

    public void onError(ErrorResult error) throws RemoteException;
}
