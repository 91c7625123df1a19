/*
 * Holds the reminders content URI, made from the calendar provider's base string plus
 * "/reminders".
 */
package com.pelvitec.Z7.service.calendar2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Reminders implements BaseColumns {

    public static final Uri remindersUri = Uri.parse(CalendarProvider.contentBase + "/reminders");

}
