/*
 * Binder interface for handing over a Bundle and for registering a Z7ServiceCallback with the
 * remote side.
 */
package com.pelvitec.Z7.common;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface Z7ServiceCallbackIface extends IInterface
{
	void deliverBundle(Bundle data) throws RemoteException;
	void registerCallback(Z7ServiceCallback filter) throws RemoteException;
}
