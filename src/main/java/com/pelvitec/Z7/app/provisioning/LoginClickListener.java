/*
 * View click listener that logs the clicked view at finest level and then triggers the login
 * screen's submit step.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;

import com.pelvitec.Z7.shared.Z7Logger;

class LoginClickListener implements View.OnClickListener {
	
	final ProvLogin login;

	LoginClickListener(ProvLogin provLogin) {
		this.login = provLogin;
	}

	@Override
	public void onClick(View view) {
		Z7Logger.finest("ProvLogin", "onClick()" + view);		
		login.submit();
	}
}
