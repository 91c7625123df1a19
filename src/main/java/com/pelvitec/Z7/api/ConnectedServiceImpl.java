/*
 * Runs actions against a bound remote service only after the user has cleared any connectivity
 * prompts for an account. runIfConnectionAllowed builds a yes/no callback and passes it to
 * promptForConnectivity, which may ask the ConnectivityHandler about roaming. It then goes to
 * promptForResume, which may ask to resume a paused account, and only a final true sends the
 * action through the ServiceHolder on the shared Handler. The listener overload also reports
 * onCancel when refused and onStart before running.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.os.Handler;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.network.Network;

public class ConnectedServiceImpl<X> implements ConnectedService<X> {

    private final Context m_context;
    private final Handler m_handler;
    private final ServiceHolder<X> m_service;
    private final ClientAccountManager m_accountManager;
    private final ConnectivityHandler m_connectionPrompter;
    private ApiResolver m_api;
        
    public ConnectedServiceImpl(Context context, Handler handler, ServiceHolder<X> service,
            ApiResolver api, ConnectivityHandler connectionPrompter) {
        this.m_context = context;
        this.m_handler = handler;
        this.m_service = service;
        // The account manager is read once from the resolver at construction, so the resolver must
        // already provide it.
        this.m_accountManager = api.getAccountManager();
        this.m_connectionPrompter = connectionPrompter;
        this.m_api = api;
    }
    
    private void promptForConnectivity(final ServiceCallback<Boolean> canConnect, final int accountId) {
        // Null when no account with this id exists; later steps handle that case separately.
        final ClientAccount account = m_accountManager.getAccount(accountId);
        if (shouldPromptForRoamingConnection(account, Network.isRoaming(m_context))) {
            ServiceCallback<Boolean> canRoam = new ServiceCallback<Boolean>() {

                @Override
                public void onComplete(Boolean with) {
                    // Example: roaming device and roaming account; if the user declines, the chain
                    // ends with false and no resume prompt is shown.
                    if (with) {
                        promptForResume(canConnect, account);
                    } else {
                        canConnect.onComplete(false);
                    }
                }};
            
            m_connectionPrompter.requireRoaming(canRoam);
        } else {
            promptForResume(canConnect, account);
        }
    }

    private void promptForResume(final ServiceCallback<Boolean> canConnect,
            final ClientAccount account) {
        // A null or unpaused account needs no resume, so the chain completes with true.
        if (account != null && account.isPaused()) {
            ServiceCallback<Boolean> canResume = new ServiceCallback<Boolean>() {
                
                @Override
                public void onComplete(Boolean with) {
                    if (with) {
                        // The account is resumed before the outcome is passed on, so the action
                        // runs against a resumed account.
                        account.resume();
                    }
                    
                    canConnect.onComplete(with);
                }
            };
            
            m_connectionPrompter.requireResume(canResume);
        } else {
            canConnect.onComplete(true);
        }
    }

    /**
     * Both branches return false when the device is not roaming, so no roaming prompt is shown
     * then.
     */
    private boolean shouldPromptForRoamingConnection(ClientAccount account, boolean isRoaming) {
        if (account != null) {
            // Known account: prompt only if the account itself reports roaming.
            return isRoaming && account.isRoaming();
        } else {
            // Unknown account: prompt if the setup is relayless or the relay is not connected.
            return isRoaming && (m_api.isRelayless() || !m_api.isRelayConnected());
        }
    }

    public X getService() {
        return m_service.getService();
    }

    public boolean isConnected() {
        return m_service.isConnected();
    }

    public void runConnected(UsingRemote<X> action) {
        // Runs without any prompt, on the handler given at construction.
        m_service.runConnected(m_handler, action);
    }

    public void runIfConnectionAllowed(final UsingRemote<X> action, final int accountId) {
        ServiceCallback<Boolean> canConnect = new ServiceCallback<Boolean>() {
            public void onComplete(Boolean with) {
                if (with) {
                    m_service.runConnected(m_handler, action);
                }
            }
        };
        
        promptForConnectivity(canConnect, accountId);
    }
    
    public <T> void runIfConnectionAllowed(final UsingRemote<X> action,
            final AsyncCallListener<T> listener, final int accountId) {
        ServiceCallback<Boolean> canConnect = new ServiceCallback<Boolean>() {
            public void onComplete(Boolean canConnectResult) {
                if (!canConnectResult) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else {
                    if (listener != null) {
                        listener.onStart();
                    }
                    // onStart fires before the action is queued, not when it finishes.
                    m_service.runConnected(m_handler, action);
                }
            }
        };
        promptForConnectivity(canConnect, accountId);
    }
}
