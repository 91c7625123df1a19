/*
 * Handler tied to the contact-search relogin activity; it overrides nothing, so it keeps the
 * default Handler behavior.
 */
package com.pelvitec.Z7.app.email;

import android.os.Handler;

class ContactSearchHandler extends Handler {

	final ContactSearchReloginActivity activity;

	ContactSearchHandler(ContactSearchReloginActivity activity) {
		this.activity = activity;
	}
	
	
}
