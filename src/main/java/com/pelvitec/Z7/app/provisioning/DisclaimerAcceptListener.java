package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.view.View;

import com.pelvitec.Z7.app.SubscriptionStatus;

/**
 * Disclaimer accept listener. Marks the disclaimer accepted and finishes the activity.
 */
class DisclaimerAcceptListener implements android.view.View.OnClickListener {
	final ProvWebDisclaimer disclaimer;
	DisclaimerAcceptListener(ProvWebDisclaimer provWebDisclaimer) {
		disclaimer = provWebDisclaimer;
	}

	/**
	 * Acceptance is stored before finish(), so the activity never closes without recording it.
	 */
	@Override
	public void onClick(View v) {
		//store that user has agreed to Disclaimer:
		SubscriptionStatus.setDisclaimerAccepted((Context) disclaimer, true);
		
		disclaimer.finish();
	}

}
