/*
 * Routes messages sent to the base activity's handler. Id 93 goes straight to the activity, while
 * device-admin and device-password events are wrapped in runnables and posted to the activity's
 * dialog helper. Other ids are only logged.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

// ---------------------------------
class MessageHandler
    extends Handler 
{
    
    // -----------------------------------------------
    MessageHandler( Z7AppBaseActivity owner )
    {   
        activity = owner;
    }
    
    
    // -----------------------------------------------
    public void handleMessage( Message message) 
    {        
        Z7Logger.finest( activity.getLogTag(), "handler:"+message);        

        if( message.what == 93 )
        {
            activity.handleMessage( message);
        }
        else if( message.what == CallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getId() )
        {
            Z7Logger.finest( activity.getLogTag(), "handling Z7_CALLBACK_SET_DEVICE_ADMIN: "+this);
            // arg1 is the bundle's "result" value, copied there by ServiceClient.deliverMessage,
            // and it is what the runnable later passes to requestDeviceAdmin.
            activity.getDialogHelper().post( new SetDeviceAdminRunnable( this, message.arg1));
        }                        
        else if( message.what == CallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getId() )
        {
            activity.getDialogHelper().post( new EnterDevicePasswordRunnable( this, message.arg1));
        }                
    }
    
    final Z7AppBaseActivity activity;
}
