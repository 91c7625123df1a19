package com.pelvitec.Z7.service.systemmanager;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 *
 * ConnectionListener is Stub of Z7ServiceCallback that is passed to the Z7Common
 * to register callback. Incoming calls are posted to the given Handler.
 *
 */
public class ConnectionListener extends Z7ServiceCallbackStub {

  Handler handler;
  public ConnectionListener(Handler h) {
    handler = h;
  }

  /**
   * This method is triggered after successful callback registration.
   */
  public void onCallbackRegistered() {
    Z7Logger.fine("Z7ConnectionListener", "onCallbackRegistered(): " +
      this.getClass());

  }

  /**
   * Override to handle bundles; it is called on the handler's thread. The default only logs.
   */
  public void onBundle(Bundle b) {
    Z7Logger.fine("Z7ConnectionListener", "onCallback()"+ b +" :" + this.getClass());
  }

  @Override
  public final void deliverBundle(Bundle b) {
    handler.post(new BundleDispatch(this, b));
  }

  @Override
  public final void registerCallback(Z7ServiceCallback cb) {
    handler.post(new ServiceCallbackDispatch(this, cb));
  }

  public void onServiceCallback(Z7ServiceCallback cb) {
    Z7Logger.fine("Z7ConnectionListener", "onCallback()"+ cb);
  }

  protected Handler getHandler() {
    return handler;
  }
}
