/*
 * Reacts to a Boolean refresh result. Only a non-null true makes the home activity register its
 * account observer; false or null does nothing.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.account2.Callback;

// ---------------------------------------------------------------------------
class RefreshCallback
    implements Callback 
{

    RefreshCallback( AbstractHomeActivity owner)
    {            
        activity = owner;
    }
    
    
    // Callback
    public void onResult(Object result) 
    {
        handleResult( (Boolean)result);
    }
    
    
    public void handleResult(Boolean result)
    {
        if( result != null && result)
        {
            activity.registerAccountObserver();
        }
    }
    
    
    final AbstractHomeActivity activity;   
}
