/*
 * Stand-in for the old analytics SDK's tracker (com.google.android.apps.analytics), which no
 * registry serves. It keeps the session, the custom variables and the tracked hits in memory;
 * dispatch() hands the queued hits to no server and empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsTracker
{
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String accountId;
    private String referrer;
    private final Map<Integer, String> customVars = new HashMap<Integer, String>();
    private final List<String> hits = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance()
    {
        return INSTANCE;
    }

    public synchronized void startNewSession(String accountId, Context context)
    {
        this.accountId = accountId;
        hits.clear();
    }

    public synchronized void stopSession()
    {
        accountId = null;
    }

    /** Accepts a referrer once per session: a repeated one is refused. */
    public synchronized boolean setReferrer(String referrer)
    {
        if (accountId == null || referrer == null || referrer.equals(this.referrer))
            return false;
        this.referrer = referrer;
        return true;
    }

    /** Custom variable slots are 1 to 5. */
    public synchronized boolean setCustomVar(int index, String name, String value)
    {
        if (index < 1 || index > 5 || name == null)
            return false;
        customVars.put(index, name + "=" + value);
        return true;
    }

    public synchronized void trackEvent(String category, String action, String label, int value)
    {
        if (accountId == null)
            throw new IllegalStateException("Must call startNewSession first");
        hits.add(category + "/" + action + "/" + label + "/" + value + " " + customVars);
    }

    public synchronized void trackPageView(String page)
    {
        if (accountId == null)
            throw new IllegalStateException("Must call startNewSession first");
        hits.add(page + " " + customVars);
    }

    /** Whether there were hits to send; they are dropped here. */
    public synchronized boolean dispatch()
    {
        boolean any = !hits.isEmpty();
        hits.clear();
        return any;
    }
}
