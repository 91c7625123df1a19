/*
 * Holds the content URIs for events and for deleted events, each made from the provider's base
 * string plus a path, along with private column-name arrays for the sync and attendee fields.
 */
package com.pelvitec.Z7.service.calendar2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Events implements BaseColumns {

    public static final Uri              eventsUri            = Uri.parse(CalendarProvider.contentBase + "/events");
    public static final Uri              deletedEventsUri     = Uri.parse(CalendarProvider.contentBase + "/deleted_events");

    private static final String[] syncColumns = {
        "_sync_account", "_sync_id"
    };
    
    private static final String[] attendeeColumns = {
        "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus"
    };
}
