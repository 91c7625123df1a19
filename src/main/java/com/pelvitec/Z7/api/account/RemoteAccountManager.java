/*
 * Declares account operations that take no account id and all return void, so an implementation
 * must supply the account itself and cannot hand back results.
 */
package com.pelvitec.Z7.api.account;

import com.pelvitec.Z7.common.account.AccountParameters;

import java.util.HashMap;

public interface RemoteAccountManager {

    void enablePush();

    void disablePush(boolean checkTime);

    void setParameters(AccountParameters accountParameters);

    void login(final String loginUrl);

    void relogin();

    void savePassword(String password);

    void remove();

    void updateSettings(HashMap<String, Object> deltaSettings);

    void pairWithAccountManager(String type, String authority);

    void checkContentUpdates(int scope);
}
