/*
 * Holds the content URIs under one provider authority, plus the column-name arrays for its rows;
 * every field is a package-private static constant.
 */
package com.pelvitec.Z7.app.timescape;

import android.net.Uri;

/**
 * URIs and column sets used by the Timescape content provider.
 */

public final class TimescapeContract {

    // Content Provider URIs

    static final Uri accountsUri = Uri.parse("content://com.valrevio.Z7.provider.timescape/accounts");

    /**
     * Notified by TimescapeRequeryHandler when a delayed requery fires.
     */
    static final Uri emailsUri = Uri.parse("content://com.valrevio.Z7.provider.timescape/emails");

    static final Uri timescapeUri = Uri.parse("content://com.valrevio.Z7.provider.timescape/timescape");

    static final Uri timescapeEmailsUri = Uri.parse("content://com.valrevio.Z7.provider.timescape/timescape/emails");

    // Projections

    static final String[] emailColumns = { "_id", "from_email", "from_name", "subject", "body",
            "delivery_time", "created", "modified", "is_unread", "attachments" };

    /**
     * Has eleven names against the ten in emailColumns: it adds folder_id, spells several names
     * differently and orders them differently. The two arrays do not line up by position.
     */
    static final String[] emailProjection = { "_id", "folder_id", "_from_email",
            "_from", "subject", "body", "delivery_time", "is_unread",
            "attachments_", "created", "modified" };

    static final String[] unreadCountColumns = { "unread_count" };

    static final String[] settingDescriptionColumns = { "setting_text" };

    static final String[] settingsStatusColumns = { "setup_completed" };

    static final String[] idColumns = { "_id" };
}
