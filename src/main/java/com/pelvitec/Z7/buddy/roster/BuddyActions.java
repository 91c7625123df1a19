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
}
