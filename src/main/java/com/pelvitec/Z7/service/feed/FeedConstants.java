/*
 * Shared failure objects and integer action codes for feed operations, plus a mapping from each
 * code to the label that FeedCallbacks logs.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;

public final class FeedConstants {
	
    /*
     * Possible failures for operation calls
     */
    public static final Failure ERROR_ACTIVATION    = new Failure(ErrorCode.ACTIVATION);
    /**
     * Each is a single shared instance built from its ErrorCode, which callers can pass as the
     * failure argument of FeedCallbacks.
     */
    public static final Failure ERROR_SUBSCRIBE     = new Failure(ErrorCode.SUBSCRIBE);
    public static final Failure ERROR_UNSUBSCRIBE   = new Failure(ErrorCode.UNSUBSCRIBE);
    public static final Failure ERROR_SEARCH        = new Failure(ErrorCode.SEARCH);
    public static final Failure ERROR_SYNC          = new Failure(ErrorCode.SYNC);
    public static final Failure ERROR_NETWORK       = new Failure(ErrorCode.NETWORK);
    public static final Failure ERROR_AUTH          = new Failure(ErrorCode.AUTH);
    public static final Failure ERROR_TIMEOUT       = new Failure(ErrorCode.TIMEOUT);
    public static final Failure ERROR_UNKNOWN       = new Failure(ErrorCode.UNKNOWN);
    public static final Failure ERROR_QUOTA       = new Failure(ErrorCode.QUOTA);
    public static final Failure ERROR_LIMIT       = new Failure(ErrorCode.LIMIT);
    
	/**
	 * Feed action codes.
	 */
	public static final int FEED_ACTIVATION    = 400;
	/**
	 * These codes, together with 400 above, become the what field of FeedCallbacks messages.
	 */
	public static final int FEED_SUBSCRIBE     = 401;
	public static final int FEED_UNSUBSCRIBE   = 402;
	public static final int FEED_SEARCH        = 403;


	/**
	 * Returns an empty string for any code outside 400 to 403. For example, 404 gives "", so the
	 * log label starts directly with the appended details.
	 */
	public static String getActionName(final int action) {
		String actionName = "";

		switch (action) {
			case FEED_SEARCH:
				actionName = "Search";
				break;
			case FEED_UNSUBSCRIBE:
				actionName = "Unsubscribe";
				break;
			case FEED_SUBSCRIBE:
				actionName = "Subscribe";
				break;
			case FEED_ACTIVATION:
				actionName = "Feed Account Activation.";
				break;
		}

		return actionName;
	}
}
