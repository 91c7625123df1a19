/*
 * On dialog cancel, mode 0 finishes the owning connectors-list activity, while any other mode only
 * dismisses the dialog and leaves the activity open.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class CancelFinishListener implements DialogInterface.OnCancelListener {
	
	final ProvConnectorsList owner;
	final int mode;

	CancelFinishListener(ProvConnectorsList conn, int mode) {
		this.owner = conn;
		this.mode = mode;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (mode == 0) {
			owner.finish();
		} else {
			dialog.dismiss();
		}		
	}
}
