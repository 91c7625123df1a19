/*
 * Checks the statuses in a settings reply. Status 1 passes, 3 throws an AuthorizationException, 2,
 * 4, 5 and 6 are logged as errors, and other values are ignored. The member count is always
 * checked, and the group id only when present.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.activesync.AuthorizationException;
import com.pelvitec.eas.contacts.ContactGroup;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.g.session.callback.SettingsCallback;

public class SettingsResponseHandler implements SettingsCallback {
	private EasAccount account;

	protected SettingsResponseHandler(EasAccount account) {
		this.account = account;
	}

	@Override
	public void onSettings(ContactGroup cGroup) throws AuthorizationException {
		Integer status = cGroup.getMemberCount();
		checkStatus(status);
		status = cGroup.getGroupId();
		if (status != null) {
			checkStatus(status);
		}
	}
	
	private void checkStatus(Integer status) throws AuthorizationException {
		String supplement = null;
		// Because the member count is checked first, a status 3 there throws before the group id
		// is examined.
		switch (status) {
		case 1:
			return;
		case 2:
		case 5:
		case 6:
			supplement = " - protocol implementation error, ignoring";
			break;
		case 3:
			throw new AuthorizationException(status, "Access denied. The user's access to the server is disabled.");
		case 4:
			supplement = " - service/storage unavailable";
			break;
		}
		
		if (supplement != null) {
			LoggerRegistry.getDefaultLogger().error("Z7EasSettingsResponseHandler",
					"Settings command failed with status (code: " + status + ")" + supplement);
		}
	}
	
}
