package com.pelvitec.Z7.common;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the engine's answer to a client whose version it does not serve: it only
 * tells the engine's identifier (build version).
 */
public interface Z7Identifiable extends IInterface
{
	public String getIdentifier() throws RemoteException;
}
