/*
 * Client-side proxy that calls getIdentifier on a remote binder by writing the interface token,
 * transacting, rethrowing any remote exception and reading the returned string.
 */
package com.pelvitec.Z7.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class Z7IncompatibleVersionProxy implements Z7Identifiable
{
	Z7IncompatibleVersionProxy(IBinder remote)
	{
		mRemote = remote;
	}
	@Override
	public IBinder asBinder()
	{
		return mRemote;
	}
	@Override
	public String getIdentifier() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try {
			_data.writeInterfaceToken(Z7IncompatibleVersionStub.DESCRIPTOR);
			// Flags 0 make this a blocking call that waits for the reply, and both parcels are
			// recycled in finally.
			mRemote.transact(Z7IncompatibleVersionStub.TRANSACTION_getIdentifier, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readString();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}
	private IBinder mRemote;
}
