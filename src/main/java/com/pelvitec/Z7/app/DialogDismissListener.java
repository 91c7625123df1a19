/*
 * Clears the static subscriptionDialog reference in Z7AppBaseActivity once that dialog is
 * dismissed, so no dismissed dialog stays referenced there.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

// --------------------------------------------------------------------------
class DialogDismissListener 
    implements DialogInterface.OnDismissListener 
{
    DialogDismissListener( Z7AppBaseActivity owner)
    {
        activity = owner;
    }

    
    // OnDismissListener
    public void onDismiss(DialogInterface dialog) 
    {        
        Z7AppBaseActivity.subscriptionDialog = null;
    }
    
    final Z7AppBaseActivity activity;
}
