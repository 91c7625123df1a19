package com.pelvitec.mail.service.eas;

import com.pelvitec.response.Result;
import com.pelvitec.setting.SettingValidator;

import java.util.List;

/**
 * Passes validation callbacks through to the account, except for service status.
 */
final class ProtocolDelegate implements SettingValidator {
    final EasAccount account;

    ProtocolDelegate(EasAccount account) {
        this.account = account;
    }

    @Override
    public Result updateServiceState(short failedService, short errorType) {
        return this.account.updateServiceState(failedService, errorType);
    }

    @Override
    public Result handleIasState(short clientServices, short serverServices) {
        return this.account.handleIasState(clientServices, serverServices);
    }

    @Override
    public Result checkServices(List activeServices) {
        return this.account.checkServices(activeServices);
    }

    @Override
    public byte getServiceStatus(short service) {
        // Always reports -1 for every service without asking the account. Callers cannot get a
        // real status through this delegate.
        return (byte) -1;
    }

    @Override
    public Result getDisabledItems(List disabledItems) {
        return this.account.getDisabledItems(disabledItems);
    }
}
