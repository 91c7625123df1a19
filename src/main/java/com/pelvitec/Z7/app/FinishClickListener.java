/*
 * Click handler that closes the owning account details screen by calling finish on it, whichever
 * view was clicked.
 */
package com.pelvitec.Z7.app;

import android.view.View;

// --------------------------------------------------------------------------
class FinishClickListener implements View.OnClickListener 
{
    FinishClickListener( AccountDetailsActivity owner)
    {
        activity = owner;
    }


    // OnClickListener
    public void onClick( View v) 
    {        
        activity.finish();
    }    
    
    
    final AccountDetailsActivity activity;
}
