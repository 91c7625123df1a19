/*
 * Turns onResult and onError calls into binder transactions on a remote callback object. Each call
 * writes the stub's interface token, a presence flag and the optional parcelable, then sends them
 * with the transaction code the stub dispatches on.
 */
package com.pelvitec.Z7.common.pim;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

class UpdateFoldersCallbackProxy implements UpdateFoldersCallback
{
    private IBinder remote;

    UpdateFoldersCallbackProxy(IBinder remote)
    {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder()
    {
        return remote;
    }

    @Override
    public void onResult(UpdateFoldersResponse result) throws RemoteException
    {
        // Both parcels come from the pool and are handed back in finally, even when transact or
        // readException throws.
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken(UpdateFoldersCallbackStub.DESCRIPTOR);
            // The 1 or 0 flag lets a null result cross the boundary; the stub reads the flag
            // before deciding whether to unparcel anything.
            if (result != null)
            {
                data.writeInt(1);
                result.writeToParcel(data, 0);
            }
            else
            {
                data.writeInt(0);
            }
            // Flags of 0 make the call wait for the reply, and readException then rethrows any
            // exception the stub recorded in it.
            remote.transact(UpdateFoldersCallbackStub.ON_RESULT_TRANSACTION, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onError(ErrorResult error) throws RemoteException
    {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken(UpdateFoldersCallbackStub.DESCRIPTOR);
            if (error != null)
            {
                data.writeInt(1);
                error.writeToParcel(data, 0);
            }
            else
            {
                data.writeInt(0);
            }
            remote.transact(UpdateFoldersCallbackStub.ON_ERROR_TRANSACTION, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }
}
