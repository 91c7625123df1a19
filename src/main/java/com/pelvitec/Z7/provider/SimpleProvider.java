package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Special {@link DataProvider} implementation that is only operable for self-calls.
 */
abstract class SimpleProvider extends BaseProvider {

    protected SimpleProvider(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    public void onStart() {
        session.enforceSelfCall();
    }

    @Override
    public void onStop() {
        session.enforceSelfCall();
    }
}
