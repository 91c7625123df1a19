/*
 * Holds the IM provider URI for invitations; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Invitations implements BaseColumns
{
	private Invitations()
	{}
	
	public static final Uri invitationsUri = Uri.parse("content://com.valrevio.Z7.provider.im/invitations");
}
