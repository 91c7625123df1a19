package com.pelvitec.Z7.app.provisioning;

import android.view.View;

/**
 * Disclaimer decline listener. Finishes the activity.
 */
class DisclaimerDeclineListener implements
		android.view.View.OnClickListener {
	final ProvWebDisclaimer disclaimer;
	DisclaimerDeclineListener(ProvWebDisclaimer provWebDisclaimer) {
		disclaimer = provWebDisclaimer;
	}

	/**
	 * Declining records nothing and only closes the activity.
	 */
	@Override
	public void onClick(View v) {
		//Terminate the activity
		disclaimer.finish();
	}
}
