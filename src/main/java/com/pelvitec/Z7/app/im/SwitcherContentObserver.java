/*
 * Reloads the chat switcher's chats when observed content changes, but only while the switcher is
 * visible; changes while it is hidden trigger nothing.
 */
package com.pelvitec.Z7.app.im;

import android.database.ContentObserver;
import android.os.Handler;

class SwitcherContentObserver extends ContentObserver {
	final ChatSwitcher.SwitcherAdapter adapter;

	SwitcherContentObserver(ChatSwitcher.SwitcherAdapter adapter, Handler handler) {
		super(handler);
		this.adapter = adapter;
	}

	@Override
	public void onChange(boolean selfChange) {
		if (adapter.switcher.isSwitcherVisible())
			adapter.switcher.reloadChats();
	}
}
