/*
 * Closes whichever dialog it is attached to; LinkItemClickListener uses it as the link chooser's
 * Cancel button.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
	final LinkItemClickListener owner;

	DismissDialogClickListener(LinkItemClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
