/*
 * Forwards an asynchronous account-load result to the owning details screen. onResult casts the
 * delivered object to FolderFlags, and onAccountLoaded passes it on to the activity's
 * updateStatus.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.mail.service.FolderFlags;

// ---------------------------------------------------------------------------
class AccountDetailsCallback
    implements Callback 
{
    
    AccountDetailsCallback( AccountDetailsActivity owner)
    {        
        activity = owner;
    }
    
    
    // Callback
    public void onResult(Object flags ) 
    {
        onAccountLoaded( (FolderFlags)flags);
    }
    
    
    public void onAccountLoaded( FolderFlags flags)
    {
        activity.updateStatus( flags);
    }
    
    final AccountDetailsActivity activity;
}
