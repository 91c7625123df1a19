/*
 * Loads one client row by id and caches it in the manager's clientsById; a missing row leaves the
 * cache unchanged, so later lookups query again.
 */
package com.pelvitec.Z7.service;

class ClientConfigLoader implements Runnable {
  final ClientConfigManager manager;
  final int clientId;

  ClientConfigLoader(ClientConfigManager manager, int clientId) {
    this.manager = manager;
    this.clientId = clientId;
  }

@Override public void run() {
    ClientConfig config = manager.loadClientConfig(clientId);
    if (config != null)
      manager.clientsById.put(Integer.valueOf(clientId), config);
  }
}
