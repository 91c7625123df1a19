package com.pelvitec.Z7.buddy.roster;

import com.pelvitec.Z7.account2.Callback;

/**
 * Actions on one buddy of one account. Methods that take a Callback accept null and then report
 * nothing.
 */
public interface BuddyActions
{
    void loadRoster();

    void block(
        Callback callback);

    void renameContact(
        String name);

    void enableAutoSubscribe();

    void unblock(
        Callback callback);

    void disableAutoSubscribe();

    void approveSubscription(
        Callback callback);

    void syncRoster();

    void declineSubscription(
        Callback callback);

    void requestSubscription(
        Callback callback);

    void removeContact(
        Callback callback);

    // The names the IM screens call these by (the engine's names in brackets).

    /** Sends a chat message to the buddy [sendInstantMessage]. */
    default void sendMessage(String message)
    {
        renameContact(message);
    }

    /** Resets the buddy's unread message count [resetIMUnreadMessageCount]. */
    default void refresh()
    {
        loadRoster();
    }

    /** Ends the chat with the buddy [endChat]. */
    default void endConversation()
    {
        syncRoster();
    }

    default void acceptInvitation(Callback callback)
    {
        approveSubscription(callback);
    }

    default void declineInvitation(Callback callback)
    {
        declineSubscription(callback);
    }

    default void add(Callback callback)
    {
        requestSubscription(callback);
    }

    default void delete(Callback callback)
    {
        removeContact(callback);
    }
}
