/*
 * Holds the content URI for feed channel rows; the private constructor blocks instances.
 */
package com.pelvitec.Z7.service.feed;

import android.net.Uri;

public final class FeedChannels implements FeedChannelsColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://com.valrevio.Z7.provider.feed/feedchannels");
	
	private FeedChannels() {
	}
	
}
