/*
 * Holds one account's details in a plain mutable bean (ISP name, account name, numeric id and a
 * paused flag), with no validation in any setter.
 */
package com.pelvitec.Z7.app.im;

public class AccountInformation {

    private String ispName;
    private String accountName;
    private int accountId;
    private boolean isPaused;

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getIspName() {
        return ispName;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setIspName(String ispName) {
        this.ispName = ispName;
    }

    /**
     * Writes the flag that isPaused() reads back; the setter name differs from the getter name.
     */
    public void setPause(boolean pause) {
        this.isPaused = pause;
    }
}
