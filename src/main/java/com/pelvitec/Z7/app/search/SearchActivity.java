/*
 * Receives search intents and forwards each one to EmailFront as a new ACTION_SEARCH intent with
 * the same query and app data, then finishes. A fresh launch and a reused instance both go through
 * handleSearchIntent. Intents with other actions are ignored.
 */
package com.pelvitec.Z7.app.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.app.email.EmailFront;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Receives search queries passed to the application through the {@link android.app.SearchManager}.
 *
 * @see android.app.SearchManager
 */
public class SearchActivity extends Activity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Z7Logger.finest("SearchActivity", "doSearchQuery " + intent);

            handleSearchIntent(intent, "onCreate()");
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets new intents here instead of through onCreate, so the action check
        // is repeated.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleSearchIntent(intent, "onNewIntent()");
        }
    }
    
    /**
     * entryPoint only labels the caller and is never read.
     */
    private void handleSearchIntent(final Intent intent, @SuppressWarnings("unused") final String entryPoint) {
        final String query = intent.getStringExtra(SearchManager.QUERY);
        final Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        // The mail screens run the search, as GlobalSearchActivity hands it on.
        startActivity(new Intent(Intent.ACTION_SEARCH).setClass(getApplicationContext(), EmailFront.class)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData));
        // No content view is ever set, so finishing keeps Back from returning to an empty screen.
        finish();
    }
}
