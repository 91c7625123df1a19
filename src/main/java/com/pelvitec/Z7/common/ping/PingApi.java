/*
 * Binder interface for sending ping requests; sendPingWithExtra passes one more string than
 * sendPing.
 */
package com.pelvitec.Z7.common.ping;

import android.os.IInterface;
import android.os.RemoteException;

public interface PingApi extends IInterface {

    public void sendPing(String offset, String timestamp, String request_id,
	    String accounts_info) throws RemoteException;

    public void sendPingWithExtra(String offset, String timestamp,
	    String request_id, String accounts_info, String extra)
	    throws RemoteException;

}
