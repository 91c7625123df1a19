package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Base class for simple operation handlers.
 */
abstract class SimpleOpHandler extends SimpleProvider {
    protected SimpleOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    public final void onStart() {
        // intentionally blank
    }
}
