package com.pelvitec.Z7.buddy.roster;

import android.os.Bundle;

import com.pelvitec.Z7.account2.Callback;

/**
 * Instant messaging service of an account.
 */
public interface InstantMessagingService {

    /**
     * The bundle is handed to the remote as is. Failures are only logged, and no result comes
     * back.
     */
    void setAccountParameters(Bundle parameters);

    /**
     * Reports the gateway status of this account to the callback.
     */
    void getStatus(Callback callback);

    /**
     * Sets the current status of this gateway.
     *
     * @param presence the requested gateway status
     * @param callback the callback to be called to report the call result
     */
    void setPresence(PresenceInfo presence, Callback callback);

    /**
     * Signs out from this account.
     */
    void signOut(String nextAccount);

    /**
     * Arguments reach the remote in this same order, so reordering them changes what is sent.
     */
    void updateSettings(boolean useChatSettings, boolean autoSubscribe, String statusMessage, boolean ftLogging, boolean chatLogging);

    /**
     * Returns an object that can be used to act on the given buddy.
     */
    BuddyActions buddy(String buddyId);

    /**
     * Reports a PresenceValue. On failure it reports status 0 with a null message.
     */
    void getPresence(Callback callback);
}
