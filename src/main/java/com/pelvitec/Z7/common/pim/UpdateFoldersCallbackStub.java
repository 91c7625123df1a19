/*
 * Receiving side of the folder update callback: subclasses implement onResult and onError, and
 * onTransact unpacks incoming parcels and dispatches to them. asInterface hands callers either the
 * local object or an UpdateFoldersCallbackProxy, so one interface works both within and across
 * processes. The descriptor and both transaction codes are shared with the proxy and must match on
 * both sides.
 */
package com.pelvitec.Z7.common.pim;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

public abstract class UpdateFoldersCallbackStub extends Binder implements UpdateFoldersCallback
{
    static final String DESCRIPTOR = "com.pelvitec.Z7.common.pim.UpdateFoldersCallback";

    static final int ON_RESULT_TRANSACTION = FIRST_CALL_TRANSACTION;
    static final int ON_ERROR_TRANSACTION = FIRST_CALL_TRANSACTION + 1;

    public UpdateFoldersCallbackStub()
    {
        // Registering the descriptor lets queryLocalInterface find this object when the binder is
        // used in its own process.
        this.attachInterface(this, DESCRIPTOR);
    }

    public static UpdateFoldersCallback asInterface(IBinder binder)
    {
        if (binder == null)
        {
            return null;
        }
        // Within the same process this yields the stub itself, so calls skip parcelling; otherwise
        // a proxy wraps the binder.
        final IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
        if (iface != null && iface instanceof UpdateFoldersCallback)
        {
            return (UpdateFoldersCallback)iface;
        }
        return new UpdateFoldersCallbackProxy(binder);
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        switch(code)
        {
        case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
        case ON_RESULT_TRANSACTION:
            // The token check has to come first, because it consumes the header the proxy wrote
            // ahead of the presence flag.
            data.enforceInterface(DESCRIPTOR);
            UpdateFoldersResponse result = null;
            if (data.readInt() != 0)
            {
                result = (UpdateFoldersResponse)UpdateFoldersResponse.CREATOR.createFromParcel(data);
            }
            onResult(result);
            reply.writeNoException();
            return true;
        case ON_ERROR_TRANSACTION:
            data.enforceInterface(DESCRIPTOR);
            ErrorResult error = null;
            if (data.readInt() != 0)
            {
                error = (ErrorResult)ErrorResult.CREATOR.createFromParcel(data);
            }
            onError(error);
            reply.writeNoException();
            return true;
        }

        // Codes not handled here fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
