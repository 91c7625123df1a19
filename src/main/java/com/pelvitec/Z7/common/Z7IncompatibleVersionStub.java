/*
 * Server-side Binder base for the identifier interface: subclasses supply getIdentifier,
 * asInterface returns the local object in-process or a proxy otherwise, and onTransact unmarshals
 * incoming getIdentifier calls.
 */
package com.pelvitec.Z7.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class Z7IncompatibleVersionStub extends Binder implements Z7Identifiable { 
	
	static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7IncompatibleVersion";
	
	public Z7IncompatibleVersionStub() {
		this.attachInterface(this, DESCRIPTOR);
	}
	
	public static Z7Identifiable asInterface(IBinder obj) {
		if ((obj==null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin!=null)&&(iin instanceof Z7Identifiable))) {
			return ((Z7Identifiable)iin);
		}
		return new Z7IncompatibleVersionProxy(obj);
	}
	
	@Override
	public IBinder asBinder()
	{
		return this;
	}
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
		case INTERFACE_TRANSACTION:
		{
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case Z7IncompatibleVersionStub.TRANSACTION_getIdentifier:
		{
			// Callers whose interface token differs are rejected; the no-exception marker must
			// come before the string because the proxy reads them in that order.
			data.enforceInterface(Z7IncompatibleVersionStub.DESCRIPTOR);
			String _result = this.getIdentifier();
			reply.writeNoException();
			reply.writeString(_result);
			return true;
		}
		}
		// Codes not handled here fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	
	static final int TRANSACTION_getIdentifier = IBinder.FIRST_CALL_TRANSACTION + 0;
}
