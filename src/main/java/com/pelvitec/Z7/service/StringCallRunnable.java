/*
 * Passes its stored scheme string to Z7Service.checkSubscriptions when run.
 */
package com.pelvitec.Z7.service;

class StringCallRunnable implements Runnable {
  final Z7Service service;
  final String scheme;

  StringCallRunnable(Z7Service service, String scheme) {
    this.service = service;
    this.scheme = scheme;
  }

@Override public void run() {
    service.checkSubscriptions(scheme);
  }
}
