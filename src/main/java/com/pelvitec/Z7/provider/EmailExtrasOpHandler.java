/*
 * Serves email_extras rows joined to email_client_view where the extra's email_id equals the
 * view's emails_renamed_id, with columns mapped by ProjectionMaps.emailExtrasColumns and no
 * default sort order.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigManager;

import java.util.Map;

/**
 * Handles the email_extras table.
 * 
 */
public class EmailExtrasOpHandler extends ClientOpHandler {

    protected EmailExtrasOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTableName() {
        return "email_extras";
    }

    @Override
    protected Map getProjectionMap() {
        return ProjectionMaps.emailExtrasColumns;
    }

    @Override
    protected String getTables() {
        return "email_extras INNER JOIN email_client_view ON (email_extras.email_id=emails_renamed_id)";
    }

    @Override
    protected String getSortOrder() {
        return null;
    }

    @Override
    protected ContentValues stampModified(Uri uri, ContentValues initialValues) {
        // The superclass stamping is not called; values are written exactly as supplied.
        return initialValues;
    }

    @Override
    protected ContentValues stampCreated(Uri uri, ContentValues initialValues) {
        // Same as for updates: inserts skip the superclass stamping and store the values as given.
        return initialValues;
    }
}
