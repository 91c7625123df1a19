/*
 * Builds Android Messages that report the outcome of feed subscribe, unsubscribe and search calls
 * back to a caller's Handler. Each public method sets the message's what code from FeedConstants,
 * puts the feed URL, feed id or search id in obj, and composes a log label. dispatchCallback then
 * sets arg1 from the Result, attaches an error code on failure, logs the label and delivers the
 * message. The Handler is the message target, so sendToTarget needs it to be non-null.
 */
package com.pelvitec.Z7.service.feed;

import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

public class FeedCallbacks {

	/* -------------------------------------------------------------------------
	 * Subscribe
	 * ------------------------------------------------------------------------- */

    public static void sendSubscribeCallback(Handler callback, String feedUrl, Result result, Failure failure) {
        final Message progressMsg = Message.obtain(callback, FeedConstants.FEED_SUBSCRIBE, feedUrl);
        StringBuilder actionName = new StringBuilder(FeedConstants.getActionName(FeedConstants.FEED_SUBSCRIBE))
                .append(" FeedURL ").append(feedUrl);

        dispatchCallback(progressMsg, actionName.toString(), result, failure);
    }

	/* -------------------------------------------------------------------------
	 * Unsubscribe
	 * ------------------------------------------------------------------------- */

    public static void sendUnsubscribeCallback(Handler callback, long feedId, Result result, Failure failure) {
        // feedId is autoboxed to a Long in obj. For feedId 42 and a success result the message has
        // what 402 and arg1 4, and the log label is "Unsubscribe FeedId: 42, Success".
        final Message progressMsg = Message.obtain(callback, FeedConstants.FEED_UNSUBSCRIBE, feedId);
        StringBuilder actionName = new StringBuilder(FeedConstants.getActionName(FeedConstants.FEED_UNSUBSCRIBE))
                .append(" FeedId: ").append(feedId);

        dispatchCallback(progressMsg, actionName.toString(), result, failure);
    }

	/* -------------------------------------------------------------------------
	 * Search
	 * ------------------------------------------------------------------------- */

    public static void sendSearchCallback(Handler callback, Result result, Failure failure, int searchId) {
        Message progressMsg = Message.obtain(callback, FeedConstants.FEED_SEARCH, searchId);
        String actionName = FeedConstants.getActionName(FeedConstants.FEED_SEARCH);
        dispatchCallback(progressMsg, actionName, result, failure);
    }

	/* -------------------------------------------------------------------------
	 * Helpers
	 * ------------------------------------------------------------------------- */

    private static void dispatchCallback(Message progressMsg, String actionName, Result result, Failure failure) {
        // Failure is tested first. A result that is neither a failure nor SUCCESS leaves arg1
        // unset and adds no suffix, but the message is still logged and sent.
        if (Result.isFailure(result)) {
            actionName += ", Fail";
            progressMsg.arg1 = 5;
            // if we got an error, send the error code if we have one
            if (failure == null) {
                failure = new Failure(ErrorCode.NETWORK);
            }

            // Receivers read the hash code of the failure's code from the data Bundle under
            // err_code. A missing failure is reported as NETWORK.
            int errorCode = failure.getCode().hashCode();
            progressMsg.getData().putInt("err_code", errorCode);
        } else if (Result.SUCCESS.equals(result)) {
            actionName += ", Success";
            progressMsg.arg1 = 4;
        }

        Z7Logger.warning("Z7ClientFeedService", "[Feed] Sending Callback " + actionName);
        progressMsg.sendToTarget();
    }
}
