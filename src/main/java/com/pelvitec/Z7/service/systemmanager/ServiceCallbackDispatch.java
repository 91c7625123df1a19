/*
 * Carries one Z7ServiceCallback to a ConnectionListener's onServiceCallback, so the call runs on
 * the thread of the handler it is posted to.
 */
package com.pelvitec.Z7.service.systemmanager;

import com.pelvitec.Z7.common.Z7ServiceCallback;

class ServiceCallbackDispatch implements  Runnable {

  final ConnectionListener listener;
  final Z7ServiceCallback cb;
  ServiceCallbackDispatch(ConnectionListener listener, Z7ServiceCallback cb ) {
      this.listener= listener;
      this.cb= cb;
    }

    @Override
    public void run() {
      listener.onServiceCallback(cb);
    }
}
