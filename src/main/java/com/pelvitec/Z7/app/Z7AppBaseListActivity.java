/*
 * List-screen counterpart of Z7AppBaseActivity with fewer duties. It opens a session on the client
 * application in onCreate and runs app lock bookkeeping on pause and resume when appLockEnabled is
 * set. It handles results for request codes 24051 and 24052 the same way, going home and finishing
 * on cancel. It registers no service callbacks and handles no device policy results.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.shared.Z7Logger;

public class Z7AppBaseListActivity extends ListActivity
{
    protected ConnectionManager accountManager;
    protected boolean appLockEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = ((ClientApplication) getApplication())
                .createImSession(this);
    }

    @Override
    protected void onPause() {
        // Usage is recorded before super.onPause here, the opposite order to Z7AppBaseActivity.
        if (appLockEnabled) {
            AppLock.recordUsageOnPause(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appLockEnabled) {
            AppLock.checkLockOnResume(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        Z7Logger.fine("Z7AppBaseListActivity", "Received activity result req:"
                + requestCode + " res:" + resultCode + " data:" + intent);

        switch (requestCode) {
        // OK leaves the screen as it is; any result other than OK or canceled is ignored.
        case 24051: // falling through
        case 24052:
            if (resultCode == Activity.RESULT_OK) {
                // done here
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // move to home and finish this activity (to start over)
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
        }
    }
}
