/*
 * Upgrade dialog button listener that starts ProvUpgrade with the upgrade type in the upg_type
 * extra. It uses request code 206 so the owner can recognise the result.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.content.Intent;

class UpgradeClickListener implements DialogInterface.OnClickListener {
	final int upgradeType;
	final ProvConnectorsList owner;
	UpgradeClickListener(ProvConnectorsList provConnectorsList, int upgface) {
		this.owner = provConnectorsList;
		upgradeType = upgface;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(owner.getApplicationContext(), ProvUpgrade.class);
		intent.putExtra("upg_type", upgradeType);	
		owner.startActivityForResult(intent, 206);
	}
}
