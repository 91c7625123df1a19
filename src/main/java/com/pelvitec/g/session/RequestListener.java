package com.pelvitec.g.session;

import com.pelvitec.activesync.http.Callback;

/**
 * Interface for listener to be notified when HTTP request has been built.
 */
public interface RequestListener {
    /**
     * Receives the request before it is executed, so it can be aborted later.
     */
    public void setAborter(Callback aborter);
}
