package com.pelvitec.contact;

import android.os.RemoteException;

import com.pelvitec.Z7.service.im.InstantMessagingService;

/**
 * Returns the InstantMessagingService for an int key, possibly throwing RemoteException.
 */
public interface ServiceLookup {
    InstantMessagingService getService(int i) throws RemoteException;
}
