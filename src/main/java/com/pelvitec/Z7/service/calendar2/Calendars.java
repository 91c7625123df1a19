/*
 * Holds the calendars content URI, made from the provider's base string plus "/calendars".
 */
package com.pelvitec.Z7.service.calendar2;

import android.net.Uri;
import android.provider.BaseColumns;

public class Calendars implements BaseColumns {

    public static final Uri calendarsUri = Uri.parse(CalendarProvider.contentBase + "/calendars");

}
