/*
 * Data set observer that reloads the switcher on a change or an invalidation, but only while it is
 * showing. A hidden switcher is not rebuilt by these events.
 */
package com.pelvitec.Z7.app.im;

import android.database.DataSetObserver;

import com.pelvitec.Z7.shared.Z7Logger;

class ChatSwitcherDataObserver extends DataSetObserver {

    final ChatSwitcher switcher;

    ChatSwitcherDataObserver(ChatSwitcher switcher) {

        this.switcher = switcher;
    }

    public void onChanged() {
        super.onChanged();

        if (switcher.isShowing()) {
            Z7Logger.finest("ChatSwitcher", "Observer.onChanged: update");
            switcher.reload();
        }

    }

    public void onInvalidated() {
        super.onInvalidated();

        if (switcher.isShowing()) {
            Z7Logger.finest("ChatSwitcher", "Observer.onInvalidated: update");
            switcher.reload();
        }
    }
}
