/*
 * Follows the same pattern as the device admin callback. An Intent delivered by an asynchronous
 * call is started for a result from the owning activity, and a null Intent is only logged.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.shared.Z7Logger;

// ---------------------------------------------------------------------------
class DevicePasswordIntentCallback
implements Callback 
{    
    DevicePasswordIntentCallback( Z7AppBaseActivity owner)
    {
        activity = owner;
    }

    
    // Callback
    public void onResult(Object intent)
    {
        startEnterDevicePassword( (Intent)intent);
    }
    
    
    public void startEnterDevicePassword( Intent intent)
    {
        // Logs under a fixed tag rather than the activity's getLogTag.
        Z7Logger.info( "Z7AppBaseActivity", "startEnterDevicePasswordActivity intent is null "+(intent == null));
    
        if( intent != null)
        {
            // The result arrives in the activity's onActivityResult with this request code.
            activity.startActivityForResult(intent, REQUEST_CODE_ENTER_DEVICE_PASSWORD);
        }            
    }
    
    
    // Request code for the device password entry result
    private static final int REQUEST_CODE_ENTER_DEVICE_PASSWORD = 30420;


    final Z7AppBaseActivity activity;
}
