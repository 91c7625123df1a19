/*
 * Receives an Intent from an asynchronous account call and, when one is present, launches it for a
 * result from the owning activity. A null Intent is only logged.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.shared.Z7Logger;

// ---------------------------------------------------------------------------
class DeviceAdminIntentCallback
implements Callback 
{    
    DeviceAdminIntentCallback( Z7AppBaseActivity owner)
    {
        activity = owner;
    }

    
    // Callback
    public void onResult(Object intent) 
    {
        startActivateDeviceAdmin( (Intent)intent);
    }
    
    
    public void startActivateDeviceAdmin( Intent intent)
    {
        Z7Logger.info( activity.getLogTag(), "startActivateDeviceAdminActivity intent is null "+(intent == null));
    
        if( intent != null)
        {
            // The result comes back to the activity's onActivityResult tagged with this request
            // code. The code differs from the device password code, so the two results can be told
            // apart.
            activity.startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
        }    
    }
    
    
    // Request code for the device admin activation result
    private static final int REQUEST_CODE_ENABLE_ADMIN = 30419;
       
    final Z7AppBaseActivity activity;
}
