/*
 * Closes the terms activity when the view this listener is attached to is clicked.
 */
package com.pelvitec.Z7.app.preferences;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    final TermsPreferencesActivity activity;

    FinishClickListener(TermsPreferencesActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
