/*
 * Base for handlers whose rows belong to a service client: start-up demands a calling client id,
 * and any caller other than the service itself sees only its own client's rows.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Base class for operation handlers that are scoped to service clients.
 * 
 */
public abstract class ClientOpHandler extends SimpleProvider {

    protected ClientOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    public void onStart() {
        session.requireClientId();
    }

    @Override
    protected String getBaseSelection() {
        return !session.isSelfCall() ? "client_id=" + session.getCallingClientId() : null;
    }
}
