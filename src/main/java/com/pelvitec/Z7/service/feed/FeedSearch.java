/*
 * Holds the content URI for feed search rows; the private constructor blocks instances.
 */
package com.pelvitec.Z7.service.feed;

import android.net.Uri;

public final class FeedSearch implements FeedSearchColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://com.valrevio.Z7.provider.feed/feedsearch");
	
	private FeedSearch() {
	}
	
}
