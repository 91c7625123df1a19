/*
 * Serves meetings joined to email_client_view, where a meeting row's own _id is matched against
 * emails_renamed_id, so each meeting pairs with the email row sharing its id; writes pass values
 * through unchanged.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigManager;

import java.util.Map;

/**
 * Handles the meetings table.
 */
public class MeetingsOpHandler extends ClientOpHandler {

    protected MeetingsOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTableName() {
        return "meetings";
    }

    @Override
    protected Map getProjectionMap() {
        return ProjectionMaps.appointmentColumns;
    }

    @Override
    protected String getTables() {
        return "meetings INNER JOIN email_client_view ON (meetings._id=emails_renamed_id)";
    }

    @Override
    protected String getSortOrder() {
        return null;
    }

    @Override
    protected ContentValues stampCreated(Uri uri, ContentValues initialValues) {
        // Returns the values as given without calling the superclass stamping.
        return initialValues;
    }

    @Override
    protected ContentValues stampModified(Uri uri, ContentValues initialValues) {
        return initialValues;
    }
}
