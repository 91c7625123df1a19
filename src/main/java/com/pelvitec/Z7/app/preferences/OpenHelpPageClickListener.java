/*
 * Opens the help URL supplied by AppUtility in a viewer on a preference click, launching only when
 * some activity can handle the view intent; the click is always reported as handled.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.pelvitec.Z7.app.AppUtility;

/**
 * Click-handler that launches the help page.
 */
class OpenHelpPageClickListener implements Preference.OnPreferenceClickListener {
    final GeneralPreferencesActivity activity;

    OpenHelpPageClickListener(GeneralPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {

    	Intent helpPageLaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtility.getHelpUrl(activity.getBaseContext())));
    	
    	// Without this check startActivity would throw when no installed app can open the URL.
    	if(AppUtility.canHandleIntent(activity.getBaseContext(), helpPageLaunchIntent)) {
    		activity.startActivity(helpPageLaunchIntent);
    	}
        return true;
    }
}
