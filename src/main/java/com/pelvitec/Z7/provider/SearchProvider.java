/*
 * Serves the search table for reads and writes, ordered by name by default, with client scoping
 * from ClientScopedProvider.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.util.SelectionBuilder;

/**
 * Provider implementation for /search URIs.
 */
public class SearchProvider extends ClientScopedProvider {

    protected SearchProvider(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = super.buildSelection(uri, selection, selectionArgs);
        // getBaseSelection only reaches the query builder, so count, update and delete need this
        // filter too; for example, caller 7 with "name=?" gets that clause plus client_id=? bound
        // to "7", while self-calls get no filter.
        if (!session.isSelfCall()) {
            builder.addSelectionWithArg("client_id=?", Integer.toString(session.getCallingClientId()));
        }
        return builder;
    }

    @Override
    protected String getSortOrder() {
        return "name ASC";
    }

    @Override
    protected String getTableName() {
        return "search";
    }

    @Override
    protected String getTables() {
        return "search";
    }
}
