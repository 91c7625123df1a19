package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * {@link DataProvider} implementation that is limited to operating within a certain client.  This
 * assumes that the table being operated on has a client_id column.
 */
abstract class ClientScopedProvider extends BaseProvider {

    protected ClientScopedProvider(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getBaseSelection() {
        if (session.isSelfCall()) {
            return super.getBaseSelection();
        } else {
            return "client_id=" + session.getCallingClientId();
        }
    }

    @Override
    public void onStart() {
        session.requireClientId();
    }

    @Override
    public void onStop() {
        session.requireClientId();
    }
}
