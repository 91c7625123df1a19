/*
 * Holds the IM provider URIs for presence, presence by account, bulk presence and seeded presence
 * by account. The account variants are base paths, and unlike most contract classes here, this one
 * has no private constructor.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Presence implements BaseColumns
{
	public static final Uri presenceUri = Uri.parse("content://com.valrevio.Z7.provider.im/presence");
	public static final Uri presenceAccountUri = Uri.parse("content://com.valrevio.Z7.provider.im/presence/account");
	public static final Uri bulkPresenceUri = Uri.parse("content://com.valrevio.Z7.provider.im/bulk_presence");
	public static final Uri seedPresenceAccountUri = Uri.parse("content://com.valrevio.Z7.provider.im/seed_presence/account");
}
