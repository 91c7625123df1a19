/*
 * Forwards the end of an upgrade download to the client as a Z7_CALLBACK_UPGRADE_DOWNLOADED
 * callback through the engine bridge, whatever the result.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.token.Result;

class UpgradeDownloadCallback implements SearchListener {

	final ClientContext clientContext ;
	final CommonAdapter service;

	UpgradeDownloadCallback(CommonAdapter service, ClientContext clientContext) {
		this.service = service;		
		this.clientContext = clientContext;
	}

	@Override
	public void onSearchResult(SDTask task, Result result) {
		EngineBridge engineBridge = service.context.getCallbackSender();
		Z7ServiceCallback z7ServiceCallback = new Z7ServiceCallback(
				CallbackType.Z7_CALLBACK_UPGRADE_DOWNLOADED);
		// Success and failure share one callback type, so the result code is what tells them
		// apart; both sizes are read from the upgrade preferences at the moment the task ends.
		z7ServiceCallback.setErrorCode(result.getCode());
		z7ServiceCallback.putInt("totalSize", clientContext.getUpgradePreferences().getActiveSize());
		z7ServiceCallback.putInt("downloadedSize", clientContext.getUpgradePreferences().getActiveDownloadedBytes());
		engineBridge.sendCallback(z7ServiceCallback, clientContext.getClientId());
	}
}
