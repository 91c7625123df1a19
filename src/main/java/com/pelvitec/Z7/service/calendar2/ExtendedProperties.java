/*
 * Holds the extended-properties content URI, made from the calendar provider's base string plus
 * "/extendedproperties".
 */
package com.pelvitec.Z7.service.calendar2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ExtendedProperties implements BaseColumns {


    public static final Uri extendedPropertiesUri = Uri.parse(CalendarProvider.contentBase + "/extendedproperties");
}
