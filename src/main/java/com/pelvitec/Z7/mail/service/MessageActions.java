/*
 * Read and flag toggles for a single message, each taking no arguments or callback.
 */
package com.pelvitec.Z7.mail.service;

public interface MessageActions {

  void markRead();

  void markUnread();

  void flag();

  void unflag();

}
