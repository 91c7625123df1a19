/*
 * Reports install referrers and account additions or removals to Google Analytics. onCreate opens
 * a tracker session only when the tracking-code string resource is non-empty; otherwise tracker
 * stays null and every intent is dropped. For account actions, custom variable slot 1 is refreshed
 * with the current account count before an event with value 1 is logged. Queued data is sent once
 * at the end of onHandleIntent.
 */
package com.pelvitec.Z7.app.tracking;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.shared.Z7Logger;

public class GoogleAnalyticsService extends IntentService {
	private GoogleAnalyticsTracker tracker;
	
	public GoogleAnalyticsService() {
		super("GoogleAnalyticsService");
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
        final String trackingCode = getResources().getString(R.string.ganalytics_tracking_code);
		if (TextUtils.isEmpty(trackingCode)) {
			Z7Logger.d("GoogleAnalyticsService", "Google Analytics tracking code not defined!");
		}
		else {
	        tracker = GoogleAnalyticsTracker.getInstance();
	        tracker.startNewSession(trackingCode, getApplicationContext());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tracker is null when no tracking code was configured, so there is no session to stop.
		if (tracker != null) {
			tracker.stopSession();
		}
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (tracker == null) return;
    	
		final String action = intent.getAction();
		boolean dispatch = false;
		if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
			final String referrer = intent.getStringExtra("referrer");
			Z7Logger.info("GoogleAnalyticsService", String.format("tracking referrer: %s", referrer));
			if (!TextUtils.isEmpty(referrer)) {
				// Sends only when setReferrer reports success; an empty or missing referrer is
				// logged but never sent.
				dispatch = tracker.setReferrer(referrer);
			}
		}
		else if ("com.valrevio.Z7.ACCOUNT_ADDED".equals(action)) {
			updateAccountCountVar();
			sendEvent("accountManagement", "accountAdded", "");
				
			dispatch = true;
		}
		else if ("com.valrevio.Z7.ACCOUNT_REMOVED".equals(action)) {
			updateAccountCountVar();
			sendEvent("accountManagement", "accountRemoved", "");
			
			dispatch = true;
		}
		
		if (dispatch) {
			tracker.dispatch();
		}
    }
    
    private void updateAccountCountVar() {
		final int numAccounts = AppUtility.getAccountCount(getApplicationContext());
		// Slot 1 is overwritten on each account change, so it carries the latest total.
		tracker.setCustomVar(1, "totalAccounts", String.valueOf(numAccounts));
    }
    
    private void sendEvent(String category, String action, String label) {
		final int value = 1;
		Z7Logger.info("GoogleAnalyticsService", String.format("tracking event: %s, %s, %s, %s", category, action, label, String.valueOf(value)));
		tracker.trackEvent(category, action, label, value);
    }
}
