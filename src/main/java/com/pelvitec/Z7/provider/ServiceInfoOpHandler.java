/*
 * Serves the service_info table ordered by _id ascending. As a direct SimpleProvider subclass it
 * carries neither ClientOpHandler's client-id check nor its client_id filter.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Handles the service_info table.
 */
class ServiceInfoOpHandler extends SimpleProvider {

    public ServiceInfoOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTables() {
        return "service_info";
    }

    @Override
    protected String getTableName() {
        return "service_info";
    }

    @Override    
    protected String getSortOrder() {
        return "_id ASC";
    }
}
