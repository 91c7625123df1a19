/*
 * Supplies the incompatible-version stub with a fixed identifier string, returned unchanged on
 * every call.
 */
package com.pelvitec.Z7.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.Z7IncompatibleVersionStub;

public class Z7IncompatibleVersionAdapter extends Z7IncompatibleVersionStub {

    @Override
    public String getIdentifier() throws RemoteException {
        return "28.44.9150.1";
    }
}
