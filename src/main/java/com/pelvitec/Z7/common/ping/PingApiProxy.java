package com.pelvitec.Z7.common.ping;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of PingApi: writes the strings in the order PingApiStub reads them.
 */
class PingApiProxy implements PingApi {
    private final IBinder remote;

    PingApiProxy(IBinder remote) {
	this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
	return remote;
    }

    @Override
    public void sendPing(String offset, String timestamp, String request_id,
	    String accounts_info) throws RemoteException {
	Parcel _data = Parcel.obtain();
	Parcel _reply = Parcel.obtain();
	try {
	    _data.writeInterfaceToken(PingApiStub.DESCRIPTOR);
	    _data.writeString(offset);
	    _data.writeString(timestamp);
	    _data.writeString(request_id);
	    _data.writeString(accounts_info);
	    remote.transact(PingApiStub.TRANSACTION_sendPing, _data, _reply, 0);
	    _reply.readException();
	} finally {
	    _reply.recycle();
	    _data.recycle();
	}
    }

    @Override
    public void sendPingWithExtra(String offset, String timestamp,
	    String request_id, String accounts_info, String extra)
	    throws RemoteException {
	Parcel _data = Parcel.obtain();
	Parcel _reply = Parcel.obtain();
	try {
	    _data.writeInterfaceToken(PingApiStub.DESCRIPTOR);
	    _data.writeString(offset);
	    _data.writeString(timestamp);
	    _data.writeString(request_id);
	    _data.writeString(accounts_info);
	    _data.writeString(extra);
	    remote.transact(PingApiStub.TRANSACTION_sendPingWithExtra, _data, _reply, 0);
	    _reply.readException();
	} finally {
	    _reply.recycle();
	    _data.recycle();
	}
    }
}
