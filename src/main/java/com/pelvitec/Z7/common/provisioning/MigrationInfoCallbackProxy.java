/*
 * Client side of the MigrationInfoCallback binder interface: each call packs its argument into a
 * Parcel and sends it to the remote object, which MigrationInfoCallbackStub unpacks on the other
 * side. Both methods write the interface token, then an int marker (1 for present, 0 for null),
 * then the object's own fields. They use transaction codes 1 and 2, which must stay in step with
 * the stub's switch.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.ErrorResult;

class MigrationInfoCallbackProxy implements MigrationInfoCallback {

    /**
     * Binder of the other side, which receives every transaction; asBinder hands the same object
     * back.
     */
    private IBinder remote;

    MigrationInfoCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onResult(MigrationInfoResponse _arg0) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
            // The int marker lets null cross the call: the stub reads it and skips unpacking on 0.
            if ((_arg0!=null)) {
                _data.writeInt(1);
                _arg0.writeToParcel(_data, 0);
            }
            else {
                _data.writeInt(0);
            }
            // Flags 0 make this a blocking two-way call that waits for the stub's reply.
            remote.transact(1, _data, _reply, 0);
            // Rethrows on this side any exception the stub wrote into the reply; if the stub wrote
            // no exception, this returns quietly.
            _reply.readException();
        }
        finally {
            // The finally block returns both pooled Parcels even when transact or readException
            // throws.
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void onError(ErrorResult _arg0) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelvitec.Z7.common.provisioning.MigrationInfoCallback");
            if ((_arg0!=null)) {
                _data.writeInt(1);
                _arg0.writeToParcel(_data, 0);
            }
            else {
                _data.writeInt(0);
            }
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
