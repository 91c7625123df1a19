/*
 * Listens for the outcome of an account removal request and calls markForRemoval on the held
 * account when a reply arrives, with or without a status code, while a send failure or timeout is
 * only logged.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Marks the account for removal once the account removal request
 * has either succeeded or failed.
 */
public class AccountRemoveObserver implements ResponseListener {
    
	private Z7Account account;
    
	public AccountRemoveObserver(Z7Account account) {
        this.account = account;
    }

    @Override
    public void onFailure(TransportAddress address, Object refCon) {
        Z7Logger.finest("Scheduler", "AccountRemoveObserver.sendTimedOut");
    }

    @Override
    public void onResponse(TransportAddress address, Object refCon) {
        Z7Logger.finest("Scheduler", "AccountRemoveObserver.sendSucceeded");
        account.markForRemoval();
    }

    @Override
    public void onResponseWithCode(TransportAddress address, Object refCon, byte status) {
        // The status byte is not inspected, so any code, success or error, marks the account.
        account.markForRemoval();
    }
}
