/*
 * Receives service callbacks as Bundles, turns the "event-id" int into a CallbackType, and reacts
 * by calling back into the owning InstantMessagingService. Status and login events are handled
 * only when the Bundle's "result" int equals the account id of the service's current folder. On a
 * successful login, any pending accountSettings are copied into service settings and cleared
 * before presence is pushed.
 */
package com.pelvitec.Z7.service.im;

import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7SettingKey;
import com.pelvitec.provisioning.TransportAddress;

public class ImCallbackHandler extends Z7ServiceCallbackStub {
	/**
	 * The service whose folder, settings and session this handler reads and updates; it is set
	 * once in the constructor.
	 */
	final InstantMessagingService imService;
	
	protected ImCallbackHandler(InstantMessagingService service){
		imService = service;
	}
	@Override
	public void deliverBundle(Bundle bundle) {
		// Handle the onCallback data from services
		CallbackType eventId = CallbackType.fromId(bundle.getInt("event-id"));

		// don't accept Invalid/Null type if any
		if (eventId != null) {
			Z7Logger.finest("Z7ClientInstantMessagingService", "Z7ClientInstantMessagingService.onCallback "
					+ eventId);

			// A CallbackType that is not listed below matches no case and is ignored.
			switch (eventId) {
			case Z7_NOTIFY_ENDPOINT_STATUS_CHANGED:
			case Z7_NOTIFY_ACCOUNT_STATUS_CHANGED:
				// Check the account id and update the UI based on the
				// current account
				if (bundle.getInt("result") == imService.getFolder().getAccountId()) {
					imService.handleClientNotification(eventId, null);
				}
				break;
			case Z7_CALLBACK_LOGIN_RESULT:
				// Requires the "obj" boolean to be true, with an absent key read as false, and the
				// account id to match; otherwise nothing happens.
				if (bundle.getBoolean("obj", false)
						&& bundle.getInt("result") == imService.getFolder()
								.getAccountId()) {
					// Sync up service settings with the ones saved to account.

					if (imService.accountSettings != null) {
						if (imService.accountSettings.hasNotificationsSetting()) {
							imService
									.setSetting(
											Z7SettingKey.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN,
											Boolean.valueOf(imService.accountSettings.isNotificationsEnabled()));
						}

						if (imService.accountSettings.hasTypingSetting()) {
							imService
									.setSetting(
											Z7SettingKey.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN,
											Boolean.valueOf(imService.accountSettings
													.isTypingEnabled()));
						}

						if (imService.accountSettings.hasSoundsSetting()) {
							imService
									.setSetting(
											Z7SettingKey.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN,
											Boolean.valueOf(imService.accountSettings
													.isSoundsEnabled()));
						}

						// This setting is always written: the status message when one is present,
						// otherwise "".
						if (imService.accountSettings.hasStatusMessageSetting()) {
							imService
									.setSetting(
											Z7SettingKey.Z7_IM_CLIENT_SETTING_PASSWORD_STRING,
											imService.accountSettings
													.getStatusMessage());
						} else {
							// Store empty string
							imService
									.setSetting(
											Z7SettingKey.Z7_IM_CLIENT_SETTING_PASSWORD_STRING,
											"");
						}

						// Done with it.
						imService.accountSettings = null;
					}

					// The invisible sign in option selects the initial
					// presence values
					Boolean invisibleSignIn = (Boolean) imService
							.getSetting(Z7SettingKey.Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN);

					// Example: invisible sign-in true gives presence 6 and extended presence 6;
					// false gives 1 and 2.
					final int presence = (invisibleSignIn) ? 6
							: 1;
					final int extPresence = (invisibleSignIn) ? 6
							: 2;
					imService.updatePresence(presence, "", extPresence, "",
							true);
				}
				break;
			// Unlike the events above, this one does not check the account id before asking the
			// session's account handler to log in again.
			case Z7_CALLBACK_RELOGIN_REQUIRED:
				// Reconnect with empty transport addresses
				imService.syncSession.getAccountHandler().onReloginRequired(new TransportAddress(),
						new TransportAddress(), false, null);
				break;
			}
		}
	}

	@Override
	public void registerCallback(Z7ServiceCallback cb) {
	}

}
