/*
 * Serves as the result callback for the instance brand settings request and holds the manager that
 * sent it.
 */
package com.pelvitec.dynamicconfig;

import com.pelvitec.c.endpoint.ResultCallback;
import com.pelvitec.c.endpoint.SendResult;

class InstanceBrandCallback implements ResultCallback {
    final DynamicConfigurationManager manager;

    InstanceBrandCallback(DynamicConfigurationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(
            SendResult result,
            Object token,
            byte hint) {}
}
