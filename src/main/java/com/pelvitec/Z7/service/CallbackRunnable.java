/*
 * Defers a ping registration: when run, passes the stored cookie and session id to
 * Z7Service.processPingRegistration.
 */
package com.pelvitec.Z7.service;

class CallbackRunnable implements Runnable {
  final Z7Service service;
  final String cookie;
  final String sessionId;

  CallbackRunnable(Z7Service service, String cookie, String sessionId) {
    this.service = service;
    this.cookie = cookie;
    this.sessionId = sessionId;
  }

@Override public void run() {
    service.processPingRegistration(cookie, sessionId);
  }
}
