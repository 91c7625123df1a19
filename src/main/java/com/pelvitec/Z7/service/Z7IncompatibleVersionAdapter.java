package com.pelvitec.Z7.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7IncompatibleVersion;

public class Z7IncompatibleVersionAdapter extends IZ7IncompatibleVersion.Stub {

    @Override
    public String buildVersion() throws RemoteException {
        return "28.44.9150.1";
    }
}
