/*
 * Serves the notification table sorted by account_id. It extends SimpleProvider directly, so the
 * client-id check and client_id filter of ClientOpHandler do not apply.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Handles the notification table.
 */
class NotificationOpHandler extends SimpleProvider {

    public NotificationOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTables() {
        return "notification";
    }

    @Override
    protected String getTableName() {
        return "notification";
    }

    @Override
    protected String getSortOrder() {
        return "account_id ASC";
    }
}
