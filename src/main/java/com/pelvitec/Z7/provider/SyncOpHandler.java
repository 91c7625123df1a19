/*
 * Serves the sync table ordered by _id ascending. As a direct SimpleProvider subclass it skips
 * ClientOpHandler's client-id check and client_id filter.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Handles the sync table.
 */
public class SyncOpHandler extends SimpleProvider {

    protected SyncOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }


    @Override
    protected String getTables() {
        return "sync";
    }

    @Override
    protected String getTableName() {
        return "sync";
    }

    @Override    
    protected String getSortOrder() {
        return "_id ASC";
    }
}
