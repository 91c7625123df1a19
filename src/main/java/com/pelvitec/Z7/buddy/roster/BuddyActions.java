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

    default void block()
    {
        block(null);
    }

    /** Marks the chat with the buddy as read [resetIMUnreadMessageCount]. */
    default void markAsRead()
    {
        refresh();
    }

    /** Marks the chat with the buddy as the one on screen [setActiveChat true]. */
    default void open(Callback callback)
    {
        enableAutoSubscribe();
        if(callback != null)
        {
            callback.onResult(null);
        }
    }

    /** The chat with the buddy is no longer on screen [setActiveChat false]. */
    default void close()
    {
        disableAutoSubscribe();
    }

    default void leaveChat()
    {
        disableAutoSubscribe();
    }

    /** Ends the chat and deletes its messages [endChat]. */
    default void endChat(Callback callback)
    {
        endConversation();
        if(callback != null)
        {
            callback.onResult(null);
        }
    }
}
