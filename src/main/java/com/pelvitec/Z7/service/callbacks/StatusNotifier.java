/*
 * Holds the four strings of one status change and sends them through PingApi.sendPing when
 * executed; a RemoteException from the ping propagates to whoever runs the callback.
 */
package com.pelvitec.Z7.service.callbacks;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.ping.PingApi;

class StatusNotifier implements RemoteCallback<PingApi> {

  final EventSenderImpl owner;
  final String key;
  final String value;
  final String type;
  final String extra;
  
  StatusNotifier(EventSenderImpl owner, String key, String value, String type,
      String extra) {
    this.owner= owner;
    this.key= key;
    this.value= value;
    this.type= type;
    this.extra= extra;
  }

  @Override
  public void execute(PingApi ping) throws RemoteException {
    ping.sendPing( key, value, type, extra );
  }

}
