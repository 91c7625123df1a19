package com.pelvitec.Z7.app.im;

/**
 * One row of an account list (sign out, pause): the account id, its name, its provider id and
 * whether it is paused. Id -1 stands for "all accounts".
 */
public class AccountItem {
    private int accountId;
    private String displayName;
    private String providerId;
    private boolean paused;

    public int getAccountId() {
        return accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProviderId() {
        return providerId;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Sets the account id. */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    /** Sets the name shown for the account. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Sets the provider id (name_id) that picks the account's icon. */
    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /** Sets whether the account is paused. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
