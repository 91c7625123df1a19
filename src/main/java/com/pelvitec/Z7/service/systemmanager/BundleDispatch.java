package com.pelvitec.Z7.service.systemmanager;

import android.os.Bundle;

class BundleDispatch implements Runnable {
    final ConnectionListener listener;
    final Bundle b;
    BundleDispatch(ConnectionListener parent, Bundle b) {
      this.listener= parent;
      this.b= b;
    }

    @Override
    public void run() {
      // Set the class loader so the bundle's contents can be unmarshalled.
      b.setClassLoader(getClass().getClassLoader());

      // Must follow setClassLoader, or reading custom parcelables from the bundle can fail.
      listener.onBundle(b);
    }
}
