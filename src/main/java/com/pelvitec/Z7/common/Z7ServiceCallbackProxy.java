package com.pelvitec.Z7.common;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Engine side of a client's callback: writes each call into a Parcel in the order that
 * Z7ServiceCallbackStub reads it.
 */
class Z7ServiceCallbackProxy implements Z7ServiceCallbackIface
{
	private final IBinder remote;

	Z7ServiceCallbackProxy(IBinder remote)
	{
		this.remote = remote;
	}

	public IBinder asBinder()
	{
		return remote;
	}

	public void deliverBundle(Bundle data) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7ServiceCallbackStub.DESCRIPTOR);
			if (data != null) {
				_data.writeInt(1);
				data.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(Z7ServiceCallbackStub.TRANSACTION_deliverBundle, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	public void registerCallback(Z7ServiceCallback callback) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(Z7ServiceCallbackStub.DESCRIPTOR);
			if (callback != null) {
				_data.writeInt(1);
				callback.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(Z7ServiceCallbackStub.TRANSACTION_registerCallback, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
