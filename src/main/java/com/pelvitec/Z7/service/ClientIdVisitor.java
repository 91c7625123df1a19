/*
 * Calls the callback once for each distinct client id in the manager's table, in query order;
 * forEachClient runs it with the binder identity cleared.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.ResultCallback;

import java.util.Iterator;

class ClientIdVisitor implements Runnable {
  final ClientConfigManager manager;
  final ResultCallback visitor;

  ClientIdVisitor(ClientConfigManager manager, ResultCallback visitor) {
    this.manager = manager;
    this.visitor = visitor;
  }

@Override public void run() {
    for (Iterator iterator = manager.getAllClientIds().iterator(); iterator
        .hasNext();) {
      int clientId = (Integer) iterator.next();
      visitor.onResult(clientId);
    }
  }
}
