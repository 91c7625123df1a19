/*
 * Dispatches service bundles to the home screen by event type. Connection changes, upgrade
 * availability, account additions and removals, relogin and certificate prompts, and login results
 * each map to one activity call. The upgrade case reads and clears the activity's updateRequested
 * flag, so a user's request yields either an upgrade screen or a "no new upgrades" dialog just
 * once. Event ids with no case here are ignored.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.ProvUpgrade;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

class HomeCallbackListener
    extends ConnectionListener
{
    public HomeCallbackListener( AbstractHomeActivity owner, Handler callbackHandler) 
    {
        super( callbackHandler);
        
        activity = owner;
    }

    @Override
    public void onBundle( Bundle bundle ) 
    {
        Z7Logger.finest( "AbstractHomeActivity", "HomeActivity listener. " + bundle);
        CallbackType type = CallbackType.fromId(bundle.getInt( "event-id"));
        // A null type, from an id that CallbackType does not map, means the bundle is dropped.
        if (type != null) 
        {
            Z7Logger.finest( "AbstractHomeActivity", "handling "+type);
            switch( type) 
            {
                case Z7_CALLBACK_CONNECT_STATE_CHANGED:                                                    

                    activity.onContentReady();
                    break;
                    
                case Z7_CALLBACK_UPGRADE_AVAILABLE:

                    final int upgradeType = bundle.getInt( "upgrade_type");

                    // The upgrade frame is refreshed on every notification, whether or not the
                    // user asked.
                    activity.updateUpgradeFrame( upgradeType);    
                    // Only a value other than -1 leads to the upgrade screen; the type and a
                    // prompt flag travel as extras to ProvUpgrade.
                    if( activity.updateRequested && upgradeType != -1)
                    {                                                          
                        Intent prov = new Intent();
                        prov.setClass( activity, ProvUpgrade.class);
                        prov.putExtra( "prompt", true);
                        prov.putExtra( "upg_type", upgradeType);
                        activity.startActivity( prov);
                                                
                        activity.updateRequested = false;   // only show popup once per user request
                    }
                    else if( activity.updateRequested)
                    {
                        // The request was made but the value is -1: the flag is cleared first, and
                        // then an informational dialog is shown.
                        activity.updateRequested = false;
                        // A finishing activity gets no dialog.
                        if( !activity.isFinishing())
                        {
                            new AlertDialog.Builder( activity)
                                .setIcon( android.R.drawable.ic_dialog_info)
                                .setTitle( R.string.general_product_name)
                                .setMessage( R.string.user_messages_no_new_upgrades)
                                .setPositiveButton( R.string.button_ok,  null)
                                .create()
                                .show();
                        }
                    }
                    else
                    {
                        // With no pending request, nothing opens and only a warning is logged.
                        Z7Logger.warning( "AbstractHomeActivity", "Received upgrade available notification without a request");
                    }
                            
                    break;
                            
                case Z7_CALLBACK_ACCOUNT_ADDED:
                    
                    try 
                    {
                        // An added account maps to 1 and a removed one to 2. A
                        // NullPointerException from the activity is logged and caught here, so it
                        // does not propagate out of onBundle.
                        activity.onUpgradeTypeChanged( 1);
                    } 
                    catch (NullPointerException e) 
                    {
                        Z7Logger.severe("AbstractHomeActivity", "TwError", e);                                        
                    }
                    break;
                    
                case Z7_CALLBACK_ACCOUNT_REMOVED:
                    
                    try 
                    {
                        activity.onUpgradeTypeChanged( 2);                                        
                    } 
                    catch (NullPointerException e) 
                    {
                        Z7Logger.severe("AbstractHomeActivity", "TwError", e);
                    }
                    break;

                case Z7_CALLBACK_RELOGIN_REQUIRED:
                    
                    // The whole bundle is handed to the activity for relogin.
                    activity.onStateSaved( bundle);
                    break;
                
                case Z7_CALLBACK_IGNORE_CERT_REQUIRED:
                    
                    if( !activity.isFinishing())
                    {
                        activity.onStateRestored( bundle);
                    }
                    break;
                    
                case Z7_CALLBACK_LOGIN_RESULT:
                    
                    // The "obj" flag defaults to false when the key is missing, which reports that
                    // accounts are not loading.
                    final boolean loading = bundle.getBoolean( "obj", false);
                    activity.onAccountsLoadingChanged( loading);
                    break;

                default:
                    break;
            }
        }
    }
    
    final AbstractHomeActivity activity;
}
