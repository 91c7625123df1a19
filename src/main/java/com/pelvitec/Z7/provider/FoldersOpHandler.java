/*
 * Serves folders joined to account_client_view on the folder's account id, ordered by _id
 * ascending, with the ClientOpHandler client requirement and filter applied.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

import java.util.Map;

/**
 * Handles the folders table.
 */
class FoldersOpHandler extends ClientOpHandler {

    FoldersOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTableName() {
        return "folders";
    }

    @Override
    protected Map getProjectionMap() {
        return ProjectionMaps.folderColumns;
    }
    @Override
    protected String getTables() {
        // The join on account_id_in_view ties each folder to its account's row in that view.
        return "folders INNER JOIN account_client_view ON (folders.account_id=account_client_view.account_id_in_view)";
    }

    @Override
    protected String getSortOrder() {
        return "_id ASC";
    }
}
