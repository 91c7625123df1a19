package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.shared.CallbackType;

/**
 * Handles service callbacks for the contact search. Only callbacks of type
 * {@link com.pelvitec.Z7.shared.CallbackType#Z7_CALLBACK_SEARCH_DONE} are acted
 * upon; all others are ignored.
 */
class SearchCallbackHandler extends ConnectionListener {
    
    final ContactSearch contactSearch;

    /**
     * Creates a new instance of SearchCallbackHandler with the given handler.
     * @param contactSearch
     *      the search screen to notify when the search is done
     * @param handler
     *      the handler passed on to the listener
     */
    public SearchCallbackHandler(ContactSearch contactSearch, Handler handler) {
        super(handler);
        this.contactSearch = contactSearch;
    }

    @Override
    public void onServiceCallback(Z7ServiceCallback callback) {
        CallbackType type = callback.getType();
        // Only a finished search closes the wait dialog. Every other callback type leaves it
        // showing.
        switch (type) {
        case Z7_CALLBACK_SEARCH_DONE:
            // The wait dialog stays up until this callback arrives; nothing else in this handler
            // hides it.
            contactSearch.hideWaitDialog();
            break;

        default:
            break;
        }
    }

    @Override
    public void onBundle(Bundle bundle) {
        // The directory of an account needs its password again; "result" holds the account id.
        if (CallbackType.fromValue(bundle.getInt("event-id")) == CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH) {
            contactSearch.showRelogin(bundle.getInt("result"));
        }
    }
}
