/*
 * Acts on one buddy of one IM account by wrapping each request in a small call object and handing
 * it to the shared ServiceDispatcher, which later passes the ImApi to that object's onResult.
 * Roster actions that take a Callback go through checkThenRun with the account id, and
 * RosterCommandCall notifies their callback once setNote has been tried, whether or not it
 * succeeded. Auto-subscribe, loading and syncing go through start and report nothing back. The
 * fields never change after construction, so one instance can serve many calls.
 */
package com.pelvitec.Z7.buddy.roster;

import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.shared.ImRosterAction;

public class BuddyImpl
    implements BuddyActions
{
    final String accountName;
    final int accountId;
    private final ServiceDispatcher service;

    public BuddyImpl(String buddyId, int accountId, ServiceDispatcher service)
    {
        // The buddy id is stored in accountName, and each call object passes it as the buddy
        // argument of its remote call.
        this.accountName = buddyId;
        this.accountId = accountId;
        this.service = service;
    }

    private void sendAction(ImRosterAction action, Callback callback)
    {
        service.checkThenRun(new RosterCommandCall(this, action, callback), accountId);
    }

    private void setAutoSubscribe(boolean value)
    {
        service.start(new AutoSubscribeCall(this, value));
    }

    @Override
    public void loadRoster()
    {
        service.start(new RosterLoadCall(this));
    }

    @Override
    public void block(Callback callback)
    {
        sendAction(ImRosterAction.IM_ROSTER_BLOCK, callback);
    }

    @Override
    public void renameContact(String newName)
    {
        service.checkThenRun(new RenameContactCall(this, newName), accountId);
    }

    @Override
    public void enableAutoSubscribe()
    {
        setAutoSubscribe(true);
    }

    @Override
    public void unblock(Callback callback)
    {
        sendAction(ImRosterAction.IM_ROSTER_UNBLOCK, callback);
    }

    @Override
    public void disableAutoSubscribe()
    {
        setAutoSubscribe(false);
    }

    @Override
    public void approveSubscription(Callback callback)
    {
        sendAction(ImRosterAction.IM_ROSTER_APPROVE_SUBSCRIPTION, callback);
    }

    @Override
    public void syncRoster()
    {
        service.start(new SyncRosterCall(this));
    }

    @Override
    public void declineSubscription(Callback callback)
    {
        sendAction(ImRosterAction.IM_ROSTER_DECLINE_SUBSCRIPTION, callback);
    }

    @Override
    public void requestSubscription(Callback callback)
    {
        sendAction(ImRosterAction.IM_ROSTER_REQUEST_SUBSCRIPTION, callback);
    }

    @Override
    public void removeContact(Callback callback)
    {
        sendAction(ImRosterAction.IM_ROSTER_REMOVE_CONTACT, callback);
    }
}
