/*
 * Holds the email provider URI for calendar folders; unlike most contract classes here, it has no
 * private constructor.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class CalendarFolders implements CalendarFoldersColumns
{
	public static final Uri calendarFoldersUri = Uri.parse("content://com.valrevio.Z7.provider.email/calendarFolders");
}
