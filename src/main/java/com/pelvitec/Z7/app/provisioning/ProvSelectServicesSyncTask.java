/*
 * Runnable that turns on automatic sync for the chosen services, contacts and/or calendar, on the
 * native account held by ProvSelectServices.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.ContactsContract;

import com.pelvitec.Z7.shared.Z7Logger;

class ProvSelectServicesSyncTask implements Runnable
{
    final ProvSelectServices services;
    final boolean syncContacts;
    final boolean syncCalendar;
    
    ProvSelectServicesSyncTask(final ProvSelectServices services, final boolean syncContacts,
            final boolean syncCalendar)
    {
        this.services = services;
        this.syncContacts = syncContacts;
        this.syncCalendar = syncCalendar;
    }
    
    @Override
    public void run()
    {
        if (syncContacts) {
            // Only when isMsn is set, an immediate check of the account starts before automatic
            // contacts sync is enabled.
            if (services.isMsn) {
                services.accountManager.getEngine(services.accountId).checkAccount(null);
            }
            Z7Logger.info("ProvSelectServices", "Enabling automatic contact sync for account "
                    + services.nativeAccount);
            // setSyncAutomatically only marks the account and authority for automatic sync; it
            // does not request a sync right away.
            ContentResolver.setSyncAutomatically(services.nativeAccount, ContactsContract.AUTHORITY, true);
        }
        
        // The two flags are independent, so when both are false the task does nothing.
        if (syncCalendar) {
            Z7Logger.info("ProvSelectServices", "Enabling automatic calendar sync for account "
                    + services.nativeAccount);
            // the calendar authority changed with API level 8
            ContentResolver.setSyncAutomatically(services.nativeAccount, Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
                    "com.android.calendar" :
                    "calendar",
                    true);
        }
    }
    
}
