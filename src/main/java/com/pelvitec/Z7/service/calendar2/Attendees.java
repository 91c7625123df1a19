/*
 * Holds the attendees content URI, made by appending "/attendees" to the calendar provider's base
 * string.
 */
package com.pelvitec.Z7.service.calendar2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Attendees implements BaseColumns {

    public static final Uri attendeesUri = Uri.parse(CalendarProvider.contentBase + "/attendees");

}
