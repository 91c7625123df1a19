/*
 * Dialog button listener that cancels the dialog it belongs to, so that dialog's cancel listener,
 * if any, then runs.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final ProvLogin login;

	CancelDialogListener(ProvLogin provLogin) {
		this.login = provLogin;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
