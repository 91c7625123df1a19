/*
 * Represents one chat contact in one instant-messaging account and forwards each of its actions to
 * the remote messaging interface through the shared ConnectedService. Roster changes and message
 * sending go through runIfConnectionAllowed, keyed by the account id. Chat activation, ending a
 * chat and resetting the unread count go through runConnected, which takes no account. The contact
 * id, account id and service wrapper are fixed at construction and shared by every call.
 */
package com.pelvitec.Z7.api.im;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.shared.ImServiceConstants.ImRosterModifyAction;
import com.pelvitec.Z7.shared.Z7Logger;

public class BuddyImpl implements Buddy {

    private static final String TAG = "BuddyImpl";

    private final int m_accountId;
    private final ConnectedService<IZ7DeviceInstantMessagingAPI> m_service;
    private final String m_user;

    public BuddyImpl(String user, int accountId, ConnectedService<IZ7DeviceInstantMessagingAPI> service) {
        m_user = user;
        m_accountId = accountId;
        m_service = service;
    }

    /**
     * Roster changes travel to the remote side as the action's toString() text. Any exception from
     * the remote call, RemoteException included, is logged and swallowed. The optional callback
     * then fires with null either way, so completion does not tell the caller whether the change
     * succeeded.
     */
    private void modifyRosterEntry(final ImRosterModifyAction action, final ServiceCallback<Void> callback) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                try {
                    service.modifyRosterEntry(m_accountId, m_user, action.toString());
                } catch (Exception e) {
                    Z7Logger.e(TAG, e.getMessage(), e);
                }
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        }, m_accountId);
    }

    /**
     * chatActivated and chatDeactivated both use this helper. It has no try/catch, so a
     * RemoteException is left to runConnected to handle.
     */
    private void setChatActive(final boolean isActive) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                service.setActiveChat(m_accountId, m_user, isActive);
            }
        });
    }

    @Override
    public void acceptFriendRequest(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImRosterModifyAction.IM_ROSTER_APPROVE_SUBSCRIPTION, callback);
    }

    @Override
    public void block(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImRosterModifyAction.IM_ROSTER_BLOCK, callback);
    }

    @Override
    public void chatActivated() {
        setChatActive(true);
    }

    @Override
    public void chatDeactivated() {
        setChatActive(false);
    }

    @Override
    public void declineFriendRequest(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImRosterModifyAction.IM_ROSTER_DECLINE_SUBSCRIPTION, callback);
    }

    @Override
    public void endChat() {
        // Only the contact id is sent here, not the account id, unlike the other remote calls in
        // this class.
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                service.endChat(m_user);
            }
        });
    }

    @Override
    public void invite(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImRosterModifyAction.IM_ROSTER_REQUEST_SUBSCRIPTION, callback);
    }

    @Override
    public void removeFromContacts(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImRosterModifyAction.IM_ROSTER_REMOVE_CONTACT, callback);
    }

    @Override
    public void resetUnreadMessageCount() {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                service.resetIMUnreadMessageCount(m_accountId, m_user);
            }
        });
    }

    @Override
    public void sendMessage(final String message) {

        // There is no callback and no local catch, so a failed send is not reported back to the
        // caller from this method.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {

            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                service.sendInstantMessage(m_accountId, m_user, message);
            };
            
        }, m_accountId);

    }

    @Override
    public void unblock(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImRosterModifyAction.IM_ROSTER_UNBLOCK, callback);
    }

}
