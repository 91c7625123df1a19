/*
 * Builds the calendar content URI once at class load, choosing its authority by the running
 * device's API level.
 */
package com.pelvitec.Z7.service.calendar2;

import android.net.Uri;
import android.os.Build;

public final class CalendarProvider {

    public static final boolean isSdkAtLeast8 = (Build.VERSION.SDK_INT >= 8);
    /**
     * API level 8 and above use the longer authority; older devices use the short one.
     */
    public static final String authority = isSdkAtLeast8 ? "com.android.calendar"
                                                          : "calendar";
    public static final String contentBase = "content://" + authority;
    public static final Uri contentUri      = Uri.parse(contentBase);

}
