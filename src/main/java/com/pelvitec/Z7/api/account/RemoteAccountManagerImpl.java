/*
 * Sends each account operation to a remote service for one fixed account id by wrapping the call
 * in a UsingRemote and handing it to ServiceHolder.runConnected. A call made before the service is
 * bound is queued and runs on m_handler's thread once the connection arrives, so every method
 * returns before the remote call has happened. Settings updates and account-manager pairing go
 * through the IZ7Common holder, and every other operation goes through the IZ7Email holder. A
 * RemoteException is logged inside ServiceHolder and is never reported back to the caller of these
 * methods.
 */
package com.pelvitec.Z7.api.account;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.api.ServiceHolder;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.account.AccountParameters;

import java.util.HashMap;

public class RemoteAccountManagerImpl implements RemoteAccountManager {

    public static final String TAG = "RemoteAccountManagerImpl";

    /**
     * Passed as the first argument of every remote call made here.
     */
    private final int m_accountId;

    /**
     * Used by login, relogin, savePassword, setParameters, remove, push control and
     * checkContentUpdates.
     */
    private final ServiceHolder<IZ7Email> m_service;

    private final ServiceHolder<IZ7Common> m_commonService;

    /**
     * Thread on which the queued remote calls run, shared by both holders.
     */
    private final Handler m_handler;

    public RemoteAccountManagerImpl(int accountId, Context context, ServiceHolder<IZ7Email> service, ServiceHolder<IZ7Common> commonService, Handler handler) {
        m_accountId = accountId;
        m_service = service;
        m_commonService = commonService;
        m_handler = handler;
    }

    @Override
    public void login(final String loginUrl) {
        // Maps onto the remote relogin method, passing the URL along with the account id.
        m_service.runConnected((m_handler), new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.relogin(m_accountId, loginUrl);
            }
        });
    }

    @Override
    public void relogin() {
        m_service.runConnected((m_handler), new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // Takes no argument besides the account id and uses the reloginWithDoCerts remote
                // method.
                with.reloginWithDoCerts(m_accountId);
            }
        });
    }

    @Override
    public void savePassword(final String newPassword) {
        m_service.runConnected((m_handler), new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.saveAccountPassword(m_accountId, newPassword);
            }
        });
    }

    @Override
    public void setParameters(final AccountParameters accountParameters) {
        // Only the reference is captured, so changes made to the parameters object before the
        // message runs reach the remote call.
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.setAccountParameters(m_accountId, accountParameters);
            }
        });
    }

    @Override
    public void remove() {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.removeAccount(m_accountId);
            }
        });
    }

    @Override
    public void disablePush(final boolean checkTime) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // checkTime is read when the message runs and is forwarded unchanged to the remote
                // disablePush.
                with.disablePush(m_accountId, checkTime);
            }
        });
    }

    @Override
    public void enablePush() {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.enablePush(m_accountId);
            }
        });
    }

    @Override
    public void updateSettings(final HashMap<String, Object> deltaSettings) {
        // Goes through a separate binding from the email calls, so its order relative to them
        // depends on when each holder connects.
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common with) throws RemoteException {
                with.updateSettings(m_accountId, deltaSettings);
            }
        });
    }

    @Override
    public void pairWithAccountManager(final String type, final String authority) {
        // Both strings are forwarded unchanged, after the account id, to the common service.
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            @Override
            public void use(IZ7Common with) throws RemoteException {
                with.pairWithAccountManager(m_accountId, type, authority);
            }
        });
    }

    @Override
    public void checkContentUpdates(final int scope) {
        m_service.runConnected((m_handler), new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // The second argument is always the fixed value 0, and the caller's scope goes in
                // third position.
                with.checkContentUpdates(m_accountId, 0, scope);
            }
        });
    }
}
