/*
 * Implements ServiceSetupHandler by forwarding each call to the account, except getServiceState,
 * which answers without consulting the account.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.token.Result;
import com.pelvitec.setting.ServiceSetupHandler;

import java.util.List;

final class ProtocolDelegate implements ServiceSetupHandler {
    final EasAccount account;

    ProtocolDelegate(EasAccount account) {
        this.account = account;
    }

    @Override
    public Result setServiceState(short failedService, short errorType) {
        return this.account.setServiceState(failedService, errorType);
    }

    @Override
    public Result ackServiceState(short clientServices, short serverServices) {
        return this.account.ackServiceState(clientServices, serverServices);
    }

    @Override
    public Result processServiceAdvertisement(List activeServices) {
        return this.account.processServiceAdvertisement(activeServices);
    }

    @Override
    public byte getServiceState(short service) {
        // Every service gets -1 here; no per-service state is kept by this class.
        return (byte) -1;
    }

    @Override
    public Result collectServiceStates(List disabledItems) {
        return this.account.collectServiceStates(disabledItems);
    }
}
