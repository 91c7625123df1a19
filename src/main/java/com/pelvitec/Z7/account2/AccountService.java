package com.pelvitec.Z7.account2;

import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.shared.AutoSyncSettings;

import java.util.Date;
import java.util.HashMap;

/**
 * One account as the UI sees it: its state, its settings and the calls that go to the engine.
 * ClientAccount holds the account; QueuedAccount queues calls for it.
 */
public interface AccountService {
    public void reevaluateAutoSync(boolean disableImmediately);

    public Date getQuietTimeStart();

    public Date getNextQuietTimeChange();

    public boolean isBatteryLow();

    public boolean isPaused();

    public boolean isQuietTime();

    public boolean isRoaming();

    public void relogin(String password);

    public void pause();

    public void reloginIgnoringCertificate();

    public void resume();

    public void renameAccount(String nickname);

    public void setBatteryLow(boolean batteryLow);

    public void setNickname(String nickname);

    public void updateParameters(String nickname, Integer truncationDays, Integer truncationSize, String autosyncMode, String autosyncInterval);

    public void setRoaming(boolean roaming);

    public void setFlags(boolean subscribe, boolean savePassword, boolean signinInvisible);

    public boolean toggleState(String key, boolean flag);

    public void refreshQuietTime();

    public void setSettings(HashMap map);

    public String getToken();

    public int getAccountId();

    public boolean isRegistered();

    public Z7FeatureGate getFeatureGate();

    /** The features of the content type (256 email, 283 IM). */
    public AccountValidator getSupportedFeatures(int type);

    public boolean isActive();

    public void updateLogin(String userName, String password);

    public boolean isSyncing(int type);

    public void updateAutoSync();

    public void selectAccount(int index);

    public AutoSyncSettings getSettings();
}
