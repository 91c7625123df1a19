/*
 * Calls update on the service's trigger scheduler when run.
 */
package com.pelvitec.Z7.service;

class ServiceRunnable implements Runnable {
  final Z7Service service;

  ServiceRunnable(Z7Service service) {
    this.service = service;
  }

@Override public void run() {
    service.triggerScheduler.update();
  }
}
