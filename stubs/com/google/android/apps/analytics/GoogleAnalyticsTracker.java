/*
 * Stand-in for the old analytics SDK's tracker (com.google.android.apps.analytics), which no
 * registry serves: only the members that the tracking service calls. It keeps the custom variables
 * and the tracked events in memory and takes any referrer; dispatch() hands the queued events to no
 * server and empties the queue.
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

    private final Map<Integer, String> customVars = new HashMap<Integer, String>();
    private final List<String> hits = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance()
    {
        return INSTANCE;
    }

    public synchronized void startNewSession(String accountId, Context context)
    {
        hits.clear();
    }

    public synchronized void stopSession()
    {
    }

    public synchronized boolean setReferrer(String referrer)
    {
        return true;
    }

    public synchronized boolean setCustomVar(int index, String name, String value)
    {
        customVars.put(index, name + "=" + value);
        return true;
    }

    public synchronized void trackEvent(String category, String action, String label, int value)
    {
        hits.add(category + "/" + action + "/" + label + "/" + value + " " + customVars);
    }

    /** Whether there were events to send; they are dropped here. */
    public synchronized boolean dispatch()
    {
        boolean any = !hits.isEmpty();
        hits.clear();
        return any;
    }
}
