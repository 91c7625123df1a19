/*
 * Wraps an existing ClientAccount so that calls needing the remote email service first pass a
 * connectivity check. Three operations, enableAutosync, login and relogin, are packed as
 * UsingRemote actions and handed to the ConnectedService with this account's id. The service may
 * first prompt about roaming or about resuming a paused account, and runs the action only if
 * allowed. Every other method forwards straight to the wrapped account, so its state and results
 * come from there.
 */
package com.pelvitec.Z7.api;

import android.os.RemoteException;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.shared.IAutosyncSettings;

import java.util.Date;
import java.util.HashMap;

public class ConnectedClientAccount implements ClientAccount {
    /**
     * Id passed both to the remote email calls and to the connectivity check; it is kept apart
     * from the wrapped account, whose own id is what getId returns.
     */
    private final int m_accountId;
    /**
     * Service that decides whether a remote action may run and then runs it on the bound email
     * interface.
     */
    private final ConnectedService<IZ7Email> m_service;
    private final ClientAccount m_clientAccount;
    
    /**
     * Package-private, so instances are built inside this package; a null wrapped account fails at
     * once rather than on the first forwarded call.
     */
    ConnectedClientAccount(int accountId, ConnectedService<IZ7Email> service, ClientAccount clientAccount) {
        if (clientAccount == null) {
            throw new NullPointerException("client account must not be null");
        }
        
        m_accountId = accountId;
        m_service = service;
        m_clientAccount = clientAccount;
    }

    @Override
    public void disableAutosync(boolean pushOnly) {
        // Disabling stays local through the wrapped account, unlike enableAutosync below, which
        // needs the remote service.
        m_clientAccount.disableAutosync(pushOnly);
    }

    @Override
    public void enableOrDisableAutosyncBasedOnState(boolean pushOnly) {
        m_clientAccount.enableOrDisableAutosyncBasedOnState(pushOnly);
    }

    @Override
    public void enableAutosync() {
        // The action is only built here; nothing reaches the email service until the connectivity
        // check allows it.
        UsingRemote<IZ7Email> action = new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                with.enablePush(m_accountId);
            }
        };
        
        // Returns at once; if the user declines roaming or resuming, the action is dropped and the
        // caller gets no signal.
        m_service.runIfConnectionAllowed(action, m_accountId);        
    }

    @Override
    public Date getNextPushTime() {
        return m_clientAccount.getNextPushTime();
    }

    @Override
    public Date getNextQuietTimeChange() {
        return m_clientAccount.getNextQuietTimeChange();
    }

    @Override
    public void getStatusDetails() {
        m_clientAccount.getStatusDetails();
    }

    @Override
    public boolean isBatteryLow() {
        return m_clientAccount.isBatteryLow();
    }

    @Override
    public boolean isPaused() {
        return m_clientAccount.isPaused();
    }

    @Override
    public boolean isQuiet() {
        return m_clientAccount.isQuiet();
    }

    @Override
    public boolean isRoaming() {
        return m_clientAccount.isRoaming();
    }

    @Override
    public void login(final String pwd) {
        // The password is captured by the action, since the call may run later once the connection
        // is allowed.
        UsingRemote<IZ7Email> action = new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                with.relogin(m_accountId, pwd);
            }
        };
        
        m_service.runIfConnectionAllowed(action, m_accountId);  
    }

    @Override
    public void pause() {
        // Pausing is handled by the wrapped account; resuming can also happen from the
        // connectivity check when the user agrees to resume.
        m_clientAccount.pause();        
    }

    @Override
    public void relogin() {
        UsingRemote<IZ7Email> action = new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                // Unlike login, no password is sent; the remote call takes only the account id.
                with.reloginWithDoCerts(m_accountId);
            }
        };
        
        m_service.runIfConnectionAllowed(action, m_accountId);        
    }

    @Override
    public void remove() {
        m_clientAccount.remove();
    }

    @Override
    public void resume() {
        m_clientAccount.resume();
    }

    @Override
    public void savePassword(String encryptedPassword) {
        m_clientAccount.savePassword(encryptedPassword);
    }

    @Override
    public void setLowBattery(boolean lowBattery) {
        m_clientAccount.setLowBattery(lowBattery);
    }

    @Override
    public void setNickname(String newNickName) {
        m_clientAccount.setNickname(newNickName);
    }

    @Override
    public void setParameters(String newId, Integer newSpamLevel, Integer newMaxSize,
                    String syncabilityLevel, String autoSyncType) {
        m_clientAccount.setParameters(newId, newSpamLevel, newMaxSize, syncabilityLevel,
                        autoSyncType);
    }

    @Override
    public void setRoaming(boolean roamingState) {
        m_clientAccount.setRoaming(roamingState);
    }

    @Override
    public void setSaveLoginAndPassword(boolean saveLogin, boolean saveLoginSettings, boolean saveSettings) {
        m_clientAccount.setSaveLoginAndPassword(saveLogin, saveLoginSettings, saveSettings);
    }

    @Override
    public boolean toggleState(String toggle, boolean isOnservice) {
        return m_clientAccount.toggleState(toggle, isOnservice);
    }

    @Override
    public void updateQuietTime() {
        m_clientAccount.updateQuietTime();
    }

    @Override
    public void updateSettings(HashMap<String, Object> settings) {
        m_clientAccount.updateSettings(settings);
    }
    
    @Override
    public String getType() {
        return m_clientAccount.getType();
    }

    /**
     * Returns the wrapped account's id, not the id given to the constructor for remote calls.
     */
    @Override
    public int getId() {
        return m_clientAccount.getId();
    }

    @Override
    public boolean isReloginRequired() {
        return m_clientAccount.isReloginRequired();
    }
    
    @Override
    public boolean isRemoving(){
        return m_clientAccount.isRemoving();
    }

    @Override
    public boolean isExpired() {
        return m_clientAccount.isExpired();
    }
    
    @Override
    public Z7FolderSettings getFolderSyncSettings() {
        return m_clientAccount.getFolderSyncSettings();
    }

    @Override
    public FeatureVerifier getFeatureVerifier(int featureGroup) {
        return m_clientAccount.getFeatureVerifier(featureGroup);
    }

    @Override
    public boolean isOnline() {
        return m_clientAccount.isOnline();
    }

    @Override
    public void pairWithAccountManager(String amAccountName, String amType) {
        m_clientAccount.pairWithAccountManager(amAccountName, amType);
    }   
    
    @Override
    public boolean isSyncingContent(int contentType) {
        return m_clientAccount.isSyncingContent(contentType);
    }

    @Override
    public void updateAutoSync() {
        m_clientAccount.updateAutoSync();
    }

    @Override
    public void checkContentUpdates(int contentTypes) {
        m_clientAccount.checkContentUpdates(contentTypes);
    }

    @Override
    public IAutosyncSettings getAutoSyncSettings() {
        return m_clientAccount.getAutoSyncSettings();
    }
}
