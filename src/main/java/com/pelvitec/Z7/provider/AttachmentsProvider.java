/*
 * Supplies the attachment table settings its superclass queries with: writes name the attachments
 * table, reads join attachments to email_client_view on the email id, and the default order is pos
 * ascending.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

import java.util.Map;

/**
 * Provider implementation for the attachments table.
 */
public class AttachmentsProvider extends ClientOpHandler {

    protected AttachmentsProvider(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTableName() {
        return "attachments";
    }

    @Override
    protected Map getProjectionMap() {
        // Every key in this map is a bare column name, so none carries a table prefix.
        return ProjectionMaps.attachmentColumns;
    }

    @Override
    protected String getTables() {
        return "attachments INNER JOIN email_client_view ON (attachments.email_id=emails_renamed_id)";
    }

    @Override
    protected String getSortOrder() {
        return "pos ASC";
    }
}
