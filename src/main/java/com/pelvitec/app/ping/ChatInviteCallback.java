/*
 * Receives the presence result requested by ChatStatusClickListener. If the home screen is still
 * alive, it shows either a connection error or an invite dialog for the stored contact id, the
 * current friend name text and the stored chat status.
 */
package com.pelvitec.app.ping;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.buddy.roster.PresenceStatus;

/*package*/ class ChatInviteCallback implements Callback {

    ChatInviteCallback(ChatStatusClickListener listener, long nid, Integer chatStatus) {
        this.listener = listener;
        this.nid = nid;
        this.chatStatus = chatStatus;
    }

    ChatStatusClickListener listener;
    long nid;
    Integer chatStatus;

    /**
     * The result is cast straight to PresenceStatus.
     */
    public void onResult(Object result) {
           onConnectionState((PresenceStatus)result);
    }

    public void onConnectionState(PresenceStatus status) {
        // A finishing screen is skipped because the result can arrive after the user has left.
        if (!listener.homeScreen.isFinishing()) {
            if ((status != PresenceStatus.ONLINE)) {
                listener.homeScreen.showConnectionError();
            } else {
                listener.homeScreen.showInviteDialog(
                        nid,
                        listener.homeScreen.friendName.getText().toString(),
                        chatStatus);
            }
        }
    }
}
