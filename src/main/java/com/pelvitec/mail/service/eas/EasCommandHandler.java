package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Settings mediator for EAS that also passes service state requests,
 * except for service 292, to the account.
 */
public class EasCommandHandler extends Z7ClientSettingsMediator {
    public EasCommandHandler(ClientContext context, EasAccount account,
            TransportAddress transport) {
        super(context, account, transport);
    }

    /**
     * Every service except 292 is also passed to the account. The superclass is called for all
     * services.
     */
    @Override
    public Result requestServiceState(short service, byte transport) {
        if (service != 292)
            this.account.setServiceState(service, transport);
        return super.requestServiceState(service, transport);
    }
}
