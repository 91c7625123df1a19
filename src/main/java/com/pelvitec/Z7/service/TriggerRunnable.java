/*
 * Reads the parcelable stored under trigger from its bundle and hands it to
 * Z7Service.handleTrigger; the bundle must hold a Trigger there.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.service.triggers.Trigger;

class TriggerRunnable implements Runnable {
  final Z7Service service;
  final Bundle args;

  TriggerRunnable(Z7Service service, Bundle args) {
    this.service = service;
    this.args = args;
  }

@Override public void run() {
    service.handleTrigger((Trigger) args.getParcelable("trigger"));
  }
}
