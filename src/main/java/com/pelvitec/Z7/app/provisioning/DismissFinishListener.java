/*
 * Button listener for the fatal-error dialog that finishes the connectors-list activity, reached
 * through the error callback's submit callback.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnClickListener {
	
	final ErrorResultCallback parent;

	DismissFinishListener(ErrorResultCallback errorResultCallback) {
		this.parent = errorResultCallback;
	}

	@Override
	public void onClick(DialogInterface d, int id) {
		parent.parent.owner.finish();
	}
}
