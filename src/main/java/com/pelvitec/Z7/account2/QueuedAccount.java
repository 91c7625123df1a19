/*
 * Each relogin call is packed into a RemoteCallback and handed, with this wrapper's id, to the
 * dispatcher's checkThenRun, which wraps it in a ConnectCallback. Once the checks pass, the holder
 * delivers the service object to it. Flag, quiet-time, settings and account-fact calls involve no
 * queue or dispatcher.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.shared.AutoSyncSettings;

import java.util.Date;
import java.util.HashMap;

/**
 * Wraps a local account. The two relogin calls wait for the dispatcher's roaming and pause
 * checks and then run against the remote service. Every other call goes straight to the wrapped
 * account.
 */
public class QueuedAccount implements AccountService {

    /**
     * Package-visible because the relogin call objects read it to address the remote service; it
     * is the constructor's id, which getAccountId does not use.
     */
    final int accountId;
    private final ServiceDispatcher service;
    private final AccountService account;

    QueuedAccount(int accountId, ServiceDispatcher service, AccountService account) {
        // A null account fails at construction rather than on the first delegated call.
        if (account == null) throw new NullPointerException("client account must not be null");
        this.accountId = accountId;
        this.service = service;
        this.account = account;
    }

    @Override
    public void reevaluateAutoSync(boolean disableImmediately) {
        account.reevaluateAutoSync(disableImmediately);
    }

    @Override
    public Date getQuietTimeStart() {
        return account.getQuietTimeStart();
    }

    @Override
    public Date getNextQuietTimeChange() {
        return account.getNextQuietTimeChange();
    }

    @Override
    public boolean isBatteryLow() {
        return account.isBatteryLow();
    }

    @Override
    public boolean isPaused() {
        return account.isPaused();
    }

    @Override
    public boolean isQuietTime() {
        return account.isQuietTime();
    }

    @Override
    public boolean isRoaming() {
        return account.isRoaming();
    }

    @Override
    public void relogin(String password) {
        // The password is held in a ReloginCall; if a check answers false, the call never runs and
        // the caller gets no notice.
        service.checkThenRun(new ReloginCall(this, password), accountId);
    }

    @Override
    public void pause() {
        // Pausing is not gated: it goes straight to the wrapped account.
        account.pause();
    }

    @Override
    public void reloginIgnoringCertificate() {
        // Same gating as relogin, so a refusal skips the remote call.
        service.checkThenRun(new ReloginIgnoringCertificateCall(this), accountId);
    }

    @Override
    public void resume() {
        // Resuming is not gated either; StopCallback may also resume the account during a relogin
        // check.
        account.resume();
    }

    @Override
    public void renameAccount(String nickname) {
        account.renameAccount(nickname);
    }

    @Override
    public void setBatteryLow(boolean batteryLow) {
        account.setBatteryLow(batteryLow);
    }

    @Override
    public void setNickname(String nickname) {
        account.setNickname(nickname);
    }

    @Override
    public void updateParameters(String nickname, Integer truncationDays, Integer truncationSize, String autosyncMode, String autosyncInterval) {
        account.updateParameters(nickname, truncationDays, truncationSize, autosyncMode, autosyncInterval);
    }

    @Override
    public void setRoaming(boolean roaming) {
        // Roaming changes skip the dispatcher checks; any gating is the wrapped account's own.
        account.setRoaming(roaming);
    }

    @Override
    public void setFlags(boolean subscribe, boolean savePassword, boolean signinInvisible) {
        account.setFlags(subscribe, savePassword, signinInvisible);
    }

    @Override
    public boolean toggleState(String key, boolean flag) {
        // Returns whether the wrapped account's flag actually changed.
        return account.toggleState(key, flag);
    }

    @Override
    public void refreshQuietTime() {
        account.refreshQuietTime();
    }

    @Override
    public void setSettings(HashMap map) {
        account.setSettings(map);
    }

    @Override
    public String getToken() {
        return account.getToken();
    }

    @Override
    public int getAccountId() {
        // Asks the wrapped account, unlike the relogin paths, which use the accountId field.
        return account.getAccountId();
    }

    @Override
    public boolean isRegistered() {
        return account.isRegistered();
    }

    @Override
    public Z7FeatureGate getFeatureGate() {
        return account.getFeatureGate();
    }

    @Override
    public AccountValidator getSupportedFeatures(int type) {
        return account.getSupportedFeatures(type);
    }

    @Override
    public boolean isActive() {
        return account.isActive();
    }

    @Override
    public void updateLogin(String userName, String password) {
        account.updateLogin(userName, password);
    }

    @Override
    public boolean isSyncing(int type) {
        return account.isSyncing(type);
    }

    @Override
    public void updateAutoSync() {
        account.updateAutoSync();
    }

    @Override
    public void selectAccount(int index) {
        account.selectAccount(index);
    }

    @Override
    public AutoSyncSettings getSettings() {
        return account.getSettings();
    }
}
