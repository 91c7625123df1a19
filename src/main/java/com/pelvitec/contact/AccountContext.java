package com.pelvitec.contact;

import android.os.RemoteException;

import com.pelvitec.Z7.service.im.InstantMessagingService;

/**
 * Hands out the IM service of an account of this client.
 */
public interface AccountContext {
    InstantMessagingService getImService(int accountId) throws RemoteException;
}
