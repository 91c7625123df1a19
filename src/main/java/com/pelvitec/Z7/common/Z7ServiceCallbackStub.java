/*
 * Server-side Binder base for the service callback interface. asInterface returns the local object
 * in-process and a Z7ServiceCallbackProxy otherwise. onTransact turns incoming deliverBundle and
 * registerCallback calls into calls on the subclass, then writes an empty success reply.
 */
package com.pelvitec.Z7.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class Z7ServiceCallbackStub extends Binder implements Z7ServiceCallbackIface {
	
	static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7ServiceCallback";
	
	public Z7ServiceCallbackStub() {
		this.attachInterface(this, DESCRIPTOR);
	}
	
	public static Z7ServiceCallbackIface asInterface(IBinder obj) {
		if ((obj==null)) {
			return null;
		}
		
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof Z7ServiceCallbackIface) {
			return ((Z7ServiceCallbackIface)iin);
		}
		
		return new Z7ServiceCallbackProxy(obj);
	}
	
	@Override
	public IBinder asBinder() {
		return this;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		
		switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
				
			case Z7ServiceCallbackStub.TRANSACTION_deliverBundle: {
				
				data.enforceInterface(Z7ServiceCallbackStub.DESCRIPTOR);
				Bundle _arg0;
				// A leading int marks presence: nonzero means a Bundle follows, and zero means the
				// caller sent null and nothing more is read.
				if (data.readInt() != 0) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				
				this.deliverBundle(_arg0);
				reply.writeNoException();
				return true;
			}
			
			case Z7ServiceCallbackStub.TRANSACTION_registerCallback: {
				
				data.enforceInterface(Z7ServiceCallbackStub.DESCRIPTOR);
				Z7ServiceCallback _arg0;
				if (data.readInt() != 0) {
					// Uses the same presence flag as deliverBundle, and the object is built
					// through Z7ServiceCallback.CREATOR and then cast.
					_arg0 = (Z7ServiceCallback) Z7ServiceCallback.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
		}
		
		return super.onTransact(code, data, reply, flags);
	}
	
	/**
	 * Both sides must use these codes; they start at FIRST_CALL_TRANSACTION, so they stay clear of
	 * system codes such as INTERFACE_TRANSACTION.
	 */
	static final int TRANSACTION_deliverBundle = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
}
