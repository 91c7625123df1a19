/*
 * Builds the response callbacks for one account. The meeting, move-items and settings handlers are
 * created once in the constructor, and each getter returns that same instance every time.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.g.session.callback.CallbackSet;
import com.pelvitec.g.session.callback.MeetingCallback;
import com.pelvitec.g.session.callback.SettingsCallback;
import com.pelvitec.g.session.callback.SyncCallback;

public class ResponseHandlers implements CallbackSet {
	
	private EasAccount account;

	private MeetingCallback meetingHandler;
	private SyncCallback moveItemsHandler;
	private SettingsCallback settingsHandler;
	
	public ResponseHandlers(EasAccount account) {
		this.account = account;
		
		// Get dependencies
		KeyMapper store = account.getAccountPreferences().getItemCache();
		AccountStore queue = account.getAccountPreferences().getMeetingRequestStore();		

		meetingHandler = new MeetingResponseHandler(store, queue);
		moveItemsHandler = new MoveItemsResponseHandler(this.account, store);
		settingsHandler = new SettingsResponseHandler(account);
	}

	@Override
	public MeetingCallback meetingCallback() {
		return meetingHandler;
	}

	@Override
	public SyncCallback syncCallback() {
		return moveItemsHandler;
	}
	
	@Override
	public SettingsCallback settingsCallback() {
		return settingsHandler;
	}
}
