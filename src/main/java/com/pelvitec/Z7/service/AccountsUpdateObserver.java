/*
 * Forwards Android account-list changes to every client context the service's trigger scheduler
 * holds, logging the new account array first.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;

import java.util.Arrays;

class AccountsUpdateObserver implements OnAccountsUpdateListener {
    
    final Z7Service service;
    
    
    AccountsUpdateObserver(Z7Service service) {
        this.service = service;
    }
    
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Z7Logger.finest("Z7Service", "onAccountsUpdated " + Arrays.toString(accounts));
        // Iterates the scheduler's client set as it is at callback time, passing the same array to
        // each client.
        for (ClientContext client : service.triggerScheduler.getClients()) {
            client.onAccountsChanged(accounts);
        }
    }
    
}
