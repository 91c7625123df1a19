/*
 * A deferred recovery step. When executed, this Runnable logs the account id it was built with and
 * calls attemptGatewayRecovery on the gateway service passed in. When it runs, and with what
 * delay, is up to the caller.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.Z7Logger;

class GatewayRecoveryTask implements Runnable {
    final InstantMessagingService service;
    final int accountId;
    final InstantMessagingService gatewayService;

    GatewayRecoveryTask(InstantMessagingService service, int accountId, InstantMessagingService gatewayService) {
        this.service = service;
        this.accountId = accountId;
        this.gatewayService = gatewayService;
    }

    @Override
    public void run() {
        Z7Logger.fine("Z7ClientInstantMessagingService", "delay to call attemptGatewayRecovery() for account: "
                + accountId);
        gatewayService.attemptGatewayRecovery();
    }
}
