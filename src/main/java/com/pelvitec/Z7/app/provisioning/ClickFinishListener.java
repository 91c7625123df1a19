/*
 * Dialog button listener: mode 0 finishes the owning connectors-list activity on any button, while
 * any other mode just dismisses the dialog.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ClickFinishListener implements DialogInterface.OnClickListener {
	
	final ProvConnectorsList owner;
	final int mode;

	ClickFinishListener(ProvConnectorsList conn, int mode) {
		this.owner = conn;
		this.mode = mode;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (mode == 0) {
			owner.finish();
		} else {
			dialog.dismiss();
		}		
	}
}
