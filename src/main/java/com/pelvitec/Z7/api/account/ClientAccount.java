/*
 * Declares the account operations a client exposes: state queries such as paused, roaming,
 * battery, online, expired and quiet; actions such as login, relogin, pause, resume and remove;
 * and autosync control, settings updates and content checks. It holds no code and fixes only the
 * signatures, leaving behaviour to implementations.
 */
package com.pelvitec.Z7.api.account;

import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.shared.IAutosyncSettings;

import java.util.Date;
import java.util.HashMap;

public interface ClientAccount {

    public void getStatusDetails();

    public String getType();

    public int getId();

    public boolean toggleState(String opt, boolean state);

    public FeatureVerifier getFeatureVerifier(int scope);

    public Z7FolderSettings getFolderSyncSettings();

    public boolean isPaused();

    public void pause();

    public void resume();

    public boolean isSyncingContent(int contentType);

    public void login(String loginParam);

    public void relogin();

    public void savePassword(String password);

    public void setNickname(String nickname);

    public void setRoaming(boolean roaming);

    public boolean isRoaming();

    public void setLowBattery(boolean lowBattery);

    public boolean isBatteryLow();

    /**
     * Takes a map keyed by setting name with Object values, so any value type passes at compile
     * time.
     */
    public void updateSettings(HashMap<String, Object> deltaSettings);

    public void updateQuietTime();

    public boolean isOnline();

    public boolean isExpired();

    public boolean isRemoving();

    public void pairWithAccountManager(String type, String authority);

    public void remove();

    /**
     * The boolean is forwarded as a flag; the interface alone does not say how implementations use
     * it.
     */
    public void disableAutosync(boolean checkFutureAutoSyncPeriods);

    public void enableAutosync();

    public void enableOrDisableAutosyncBasedOnState(boolean force);

    public IAutosyncSettings getAutoSyncSettings();

    public Date getNextPushTime();

    public void updateAutoSync();

    public boolean isReloginRequired();

    public Date getNextQuietTimeChange();

    public boolean isQuiet();

    public void checkContentUpdates(int scope);

    /**
     * Port and authentication are boxed Integers, so null is a legal argument at the type level,
     * unlike a plain int.
     */
    public void setParameters(String serverName, Integer port, Integer authentication, String defaultPolicy, String user);

    /**
     * It has no modifier but is still public, as every interface method is.
     */
    void setSaveLoginAndPassword(boolean loginFlag, boolean saveCertificateFlag, boolean saveLoginFlag);
}
