/*
 * Handles messages on the given looper. Each message is relayed to the sync manager's callback
 * sender, and message 43 first asks every account of every client context to refresh. Exceptions
 * are logged, so one failed message does not stop the looper.
 */
package com.pelvitec.Z7.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;

import java.util.Iterator;

class ServiceHandler extends Handler {
  final Z7Service service;

  public ServiceHandler(Z7Service service, Looper looper) {
    super(looper);
    this.service = service;
  }

  @Override
  public void handleMessage(Message message) {
    try {
      processMessage(message);
    } catch (Exception e) {
      Z7Logger.warning("Z7Service", "Error in service handler", e);
    }
  }

  private void processMessage(Message message) {
    Z7Logger.finest("Z7Service", "callback message " + message + "   Data:" + message.getData());
    switch (message.what) {
      case 43:
        Iterator contextIterator = service.triggerScheduler.getClientContexts().iterator();
        while (contextIterator.hasNext()) {
          ClientContext ctx = (ClientContext) contextIterator.next();
          Iterator accountIterator = ctx.getAccountList().getAllAccounts().iterator();
          while (accountIterator.hasNext()) {
            Z7Account account = (Z7Account) accountIterator.next();
            account.requestRefresh();
          }
        }
      // Case 43 has no break and falls through here, so it also reaches the relay below.
      default:
    }
    CallbackHandler callback = service.syncManager.getCallbackSender();
    // Packs what, arg1, arg2, obj and the data bundle into a single bundle for the callback
    // sender.
    callback.sendBundle(callback.fillBundle(message.what, message.arg1, message.arg2, message.obj, message.getData()), 0);
  }
}
