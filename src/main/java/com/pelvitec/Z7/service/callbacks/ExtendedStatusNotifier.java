/*
 * Holds the five strings of one extended status change and, when executed with a PingApi, sends
 * them through sendPingWithExtra.
 */
package com.pelvitec.Z7.service.callbacks;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.ping.PingApi;

class ExtendedStatusNotifier implements RemoteCallback<PingApi> {

  final EventSenderImpl owner;
  final String key;
  final String value;
  final String type;
  final String extra;
  final String source;
  
  ExtendedStatusNotifier(EventSenderImpl owner, String changedProperty,
      String property, String status, String subtypeStatus, String subtype) {  
    this.owner= owner;
    this.key= changedProperty;
    this.value=property;
    this.type= status;
    this.extra= subtypeStatus;
    this.source= subtype;
  }

  @Override
  public void execute(PingApi ping) throws RemoteException {
    // Arguments go out in the same positional order the constructor received them, so
    // EventSenderImpl's argument order is what the ping sees.
    ping.sendPingWithExtra( key, value, type, extra, source );
  }

}
