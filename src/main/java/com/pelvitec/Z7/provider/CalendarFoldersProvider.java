/*
 * Points the self-call-only SimpleProvider code at the calendar_folders table for both reads and
 * writes; with no projection map and a null default sort, requested columns pass through and
 * queries get no default ordering.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Provider implementation for the calendar_folders table.
 */
public class CalendarFoldersProvider extends SimpleProvider {

    protected CalendarFoldersProvider(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    protected String getTables() {
        return "calendar_folders";
    }

    @Override
    protected String getTableName() {
        return "calendar_folders";
    }

    @Override
    protected String getSortOrder() { return null; }
}
