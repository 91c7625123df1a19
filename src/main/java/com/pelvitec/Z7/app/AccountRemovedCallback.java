/*
 * Listens for service bundles and acts only on account removal, telling the owning activity which
 * account went away. Every other event type is logged and ignored.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

class AccountRemovedCallback
    extends ConnectionListener
{
    
    public AccountRemovedCallback( Z7AppBaseActivity owner, Handler handler)
    {
        super( handler);
        
        activity = owner;
    }
    

    // ConnectionListener
    public void onBundle( Bundle bundle ) 
    {                
        Z7Logger.info( activity.getLogTag(), "onCallback with bundle "+bundle);
        
        // The event kind comes from the bundle's "event-id" integer, mapped through CallbackType.
        final CallbackType type = CallbackType.fromId( bundle.getInt( "event-id") );
        if( type ==  CallbackType.Z7_CALLBACK_ACCOUNT_REMOVED)
        {
            // For this event the "result" key carries the removed account's id.
            final int accountId = bundle.getInt( "result");            
            activity.onAccountRemoved( accountId);
        }
    } 

    
    final Z7AppBaseActivity activity;
}
