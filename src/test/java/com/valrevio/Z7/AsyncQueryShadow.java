package com.valrevio.Z7;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

/**
 * Robolectric's AsyncQueryHandler runs a query and calls onQueryComplete inside startQuery, where
 * the platform runs it on a worker thread and delivers the result later on the handler's looper;
 * code that starts a query while it sets up what the result goes to (CursorTreeAdapter asking
 * for a group's children) then recurses. This shadow (named in robolectric.properties) runs the
 * query and delivers its completion on the handler's looper, after the current message.
 */
@Implements(AsyncQueryHandler.class)
public class AsyncQueryShadow extends ShadowAsyncQueryHandler {

    @RealObject
    private AsyncQueryHandler handler;

    @Implementation
    @Override
    protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        handler.post(() -> super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy));
    }
}
