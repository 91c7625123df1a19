/*
 * Handles taps on a contact's chat-status view, reading the status and the contact id from the
 * view's tags. A status of -1 or -2 starts an asynchronous presence check whose answer reaches
 * ChatInviteCallback. Any other status launches the first IM contact action the address book
 * returns for that contact. Launch and invite failures are logged and otherwise swallowed.
 */
package com.pelvitec.app.ping;

import android.content.Intent;
import android.view.View;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactAction;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.logging.Level;

/*package*/ class ChatStatusClickListener implements View.OnClickListener {

    ChatStatusClickListener(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public void onClick(View v) {
        // A view without a status tag is only logged. The nid tag is read only after a status
        // exists, and it is unboxed into a long.
        Object statusObj = v.getTag(R.string.cstatus_tag);
        if (statusObj == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, "PingHomeScreen", "ChatStatus Empty. No-Op.");
        } else {
            Integer chatStatus = (Integer)statusObj;
            long nid = (Long)v.getTag(R.string.nid_tag);
            // Comparing the Integer with int literals unboxes it, so the values are compared
            // numerically.
            if ((chatStatus == -2)
                    || (chatStatus == -1)) {
                try {
                    int connAccountId = PingUiCommons.getPingChatAccountId(homeScreen);
                    // The connection is checked first so the error shows at once, without waiting
                    // on a presence query.
                    if (!homeScreen.clientApp.isConnected()) {
                        homeScreen.showConnectionError();
                    } else {
                        // ChatInviteCallback keeps this listener so it can reach homeScreen, nid
                        // and chatStatus when presence arrives.
                        homeScreen.pingManager.getContentStore(connAccountId)
                            .getPresence(new ChatInviteCallback(this, nid, chatStatus));
                    }
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "PingHomeScreen", "Chat Invite Error - ", e);
                }
            } else {
                // Only the first matching action is launched; a null or empty list makes the tap
                // do nothing.
                ArrayList<ContactAction> actions = AddressBookUtils.queryImAddresses(nid, homeScreen, "@chat.example");
                if ((actions != null) && (actions.size() > 0)) {
                    Intent launchIntent = actions.get(0).getIntent();
                    try {
                        homeScreen.startActivity(launchIntent);
                    } catch (Exception e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "PingHomeScreen", "Error launching intent", e);
                    }
                }
            }
        }
    }
}
