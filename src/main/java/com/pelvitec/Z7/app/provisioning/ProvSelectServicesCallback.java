/*
 * Receives the account's folder flags and decides whether the service-selection screen is needed.
 * If neither service is available, the screen closes with success; otherwise only the available
 * options are shown.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.mail.service.FolderFlags;

class ProvSelectServicesCallback implements Callback
{
    final ProvSelectServices services;
    
    ProvSelectServicesCallback(final ProvSelectServices services)
    {
        this.services = services;
    }
    
    /**
     * Receives updated service states from the account
     */
    @Override
    public void onResult(final Object result)
    {
        final FolderFlags flags = (FolderFlags) result;
        // The read flag stands for the contacts service and the folder flag for the calendar
        // service.
        final boolean hasContactsService = flags.isReadSet();
        final boolean hasCalendarService = flags.isFolderSet();
        
        // With neither service, the activity finishes at once with RESULT_OK and never shows any
        // options.
        if (!hasContactsService && !hasCalendarService) {
            services.setResult(Activity.RESULT_OK);
            services.finish();
        }
        else {
            services.showServiceOptions(hasContactsService, hasCalendarService);
        }
    }
}
