/*
 * Server-side Binder stub for PingApi: subclasses implement both ping methods, and onTransact
 * unpacks incoming parcels into calls to them. asInterface returns the local object when the
 * binder lives in this process, or wraps a remote binder in a PingApiProxy.
 */
package com.pelvitec.Z7.common.ping;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PingApiStub extends Binder implements PingApi {
    static final String DESCRIPTOR = "com.pelvitec.Z7.common.ping.IZ7DevicePingAPI";

    /**
     * Both ends of the Binder call must agree on these codes; sendPingWithExtra takes the first.
     */
    static final int TRANSACTION_sendPingWithExtra = (IBinder.FIRST_CALL_TRANSACTION + 0);

    static final int TRANSACTION_sendPing = (IBinder.FIRST_CALL_TRANSACTION + 1);

    public PingApiStub() {
	attachInterface(this, DESCRIPTOR);
    }

    public static PingApi asInterface(IBinder obj) {
	if (obj == null) {
	    return null;
	}
	// A non-null result means the binder is local, so calls skip parceling.
	IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	if (iin != null && iin instanceof PingApi) {
	    return ((PingApi) iin);
	}
	return new PingApiProxy(obj);
    }

    @Override
    public IBinder asBinder() {
	return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	    throws RemoteException {
	switch (code) {
	case INTERFACE_TRANSACTION: {
	    reply.writeString(DESCRIPTOR);
	    return true;
	}
	case TRANSACTION_sendPingWithExtra: {
	    // Throws SecurityException if the caller's interface token differs from DESCRIPTOR;
	    // arguments are then read in the order they were written.
	    data.enforceInterface(DESCRIPTOR);
	    String _arg0 = data.readString();
	    String _arg1 = data.readString();
	    String _arg2 = data.readString();
	    String _arg3 = data.readString();
	    String _arg4 = data.readString();
	    this.sendPingWithExtra(_arg0, _arg1, _arg2, _arg3, _arg4);
	    reply.writeNoException();
	    return true;
	}
	case TRANSACTION_sendPing: {
	    data.enforceInterface(DESCRIPTOR);
	    String _arg0 = data.readString();
	    String _arg1 = data.readString();
	    String _arg2 = data.readString();
	    String _arg3 = data.readString();
	    this.sendPing(_arg0, _arg1, _arg2, _arg3);
	    reply.writeNoException();
	    return true;
	}
	}
	// Codes not handled above fall back to Binder's default handling.
	return super.onTransact(code, data, reply, flags);
    }

}
