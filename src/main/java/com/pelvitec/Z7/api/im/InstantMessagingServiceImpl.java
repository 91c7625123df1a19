/*
 * Exposes one instant-messaging account's operations to callers and runs each one on the remote
 * messaging interface held by a ConnectedService. Each method wraps its remote call in a
 * UsingRemote block. Queries go through runConnected, while actions that reach the network go
 * through runIfConnectionAllowed, keyed by this account id. Results come back through optional
 * ServiceCallbacks. Most methods catch remote failures locally and turn them into a fallback value
 * or a log entry. getBuddy hands out BuddyImpl objects that share this service wrapper and
 * account.
 */
package com.pelvitec.Z7.api.im;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.shared.Z7Logger;

public class InstantMessagingServiceImpl implements InstantMessagingService {

    public static final String TAG = "InstantMessagingServiceImpl";

    private final int m_accountId;
    private final ConnectedService<IZ7DeviceInstantMessagingAPI> m_service;

    public InstantMessagingServiceImpl(int accountId, ConnectedService<IZ7DeviceInstantMessagingAPI> service) {
        m_accountId = accountId;
        m_service = service;
    }

    /**
     * No remote call is made. Each call builds a fresh BuddyImpl for the given contact on this
     * account.
     */
    @Override
    public Buddy getBuddy(String uid) {
        return new BuddyImpl(uid, m_accountId, m_service);
    }

    @Override
    public void getGatewayStatus(final ServiceCallback<GatewayStatus> callback) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                // UNKNOWN is the result unless a valid ordinal is read. For example, if the enum
                // has four constants and the remote returns 4 or -1, the array lookup throws and
                // is caught, the error is logged, and the callback still gets UNKNOWN.
                GatewayStatus status = GatewayStatus.UNKNOWN;
                try {
                    int statusOrdinal = 0;
                    try {
                        statusOrdinal = service.getGatewayStatus(m_accountId);
                        status = GatewayStatus.values()[statusOrdinal];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Z7Logger.e(TAG, "Invalid gateway status " + statusOrdinal + " for account " + m_accountId);
                    }
                } finally {
                    if (callback != null) {
                        callback.onComplete(status);
                    }
                }
            }
        });
    }

    @Override
    public void getPresence(final ServiceCallback<Presence> callback) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                // Any failure falls back to presence 0 with no status text. That includes a
                // RemoteException, or a null presence object causing a NullPointerException. The
                // callback always receives a value.
                try {
                    Z7ImPresence presence = service.getUserPresence(m_accountId);
                    if (callback != null) {
                        callback.onComplete(new PresenceImpl(presence.getStatus(), presence.getStatusText(), false));
                    }
                } catch (Exception e) {
                    Z7Logger.e(TAG, e.getMessage(), e);
                    if (callback != null) {
                        callback.onComplete(new PresenceImpl(0, null, false));
                    }
                }
            }
        });
    }

    @Override
    public void pingInviteBuddy(final int inviteMode, final String inviteInfo, final String invitorName, 
            final String contactDisplayName, final long nativeContactId, final String userId, 
            final String phoneList, final String emailList, final String inviteMessage) {
        
        // This call is fire-and-forget. Failures are only logged, and the caller gets no result.
        UsingRemote<IZ7DeviceInstantMessagingAPI> invokes = new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                try {
                    service.pingInviteBuddy(m_accountId, inviteMode, inviteInfo, invitorName, contactDisplayName,
                            nativeContactId, userId, phoneList, emailList, inviteMessage);
                } catch (Exception e) {
                    Z7Logger.e(TAG, "exception occurred in pingInviteBuddy: ", e);
                }
            }
        };
        m_service.runIfConnectionAllowed(invokes, m_accountId);       
        
    }
   
    @Override
    public void sendPresenceUpdate(final Presence presence, final ServiceCallback<Boolean> callback) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                // The callback gets true only when the remote call returns without throwing, and
                // false after any exception. A null callback is allowed.
                try {
                    service.sendIMPresenceUpdate(m_accountId, presence.getPresence(),
                            presence.getStatus(), presence.isLogin());
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                } catch (Exception e) {
                    Z7Logger.e(TAG, e.getMessage(), e);
                    if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            }
        }, m_accountId);
    }

    @Override
    public void setAccountParameters(final Bundle bundle) {
        
        // The bundle is forwarded without the account id. The account is used only to decide
        // whether the call may run.
        UsingRemote<IZ7DeviceInstantMessagingAPI> invokes = new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                
                try {
                          service.setAccountParameters(bundle);
                    
                } catch (Exception e) {
                    Z7Logger.e(TAG, "exception occurred in setAccountParameters: ", e);
                }
                
            }
        };
        m_service.runIfConnectionAllowed(invokes, m_accountId);      
        
    }

    @Override
    public void setLoginInfo(final boolean isAutoLogin, final boolean isSavePassword, final String password,
            final boolean usedSavedPassword, final boolean isInvisibleSingin) {
        // With no local catch, a RemoteException here is left to runIfConnectionAllowed.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI service) throws RemoteException {
                service.setLoginInfo(m_accountId, isAutoLogin, isSavePassword, password, usedSavedPassword,
                        isInvisibleSingin);
            }
        }, m_accountId);
    }

    @Override
    public void signOut(String statusMessage) {
        Z7Logger.d(TAG, "Signing out from account " + m_accountId);
        // Sign-out is sent as an ordinary presence update with presence code 7, the given status
        // text and the login flag false. No callback is passed, so a failure shows up only in the
        // log.
        Presence signedOutPresence = new PresenceImpl(7, statusMessage, false);
        sendPresenceUpdate(signedOutPresence, null);
    }

}
