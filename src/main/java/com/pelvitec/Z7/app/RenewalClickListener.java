/*
 * Click handler that opens ProvSubscriptionRenewal from the account details activity through an
 * explicit Intent. The details screen is not finished, so it stays underneath.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

// --------------------------------------------------------------------------
class RenewalClickListener implements View.OnClickListener 
{
    RenewalClickListener( AccountDetailsActivity owner)
    {
        activity = owner;
    }

    
    // OnClickListener
    public void onClick( View view)
    {
        Intent intent = new Intent(activity, ProvSubscriptionRenewal.class);
        activity.startActivity( intent);
    }
    
    
    final AccountDetailsActivity activity;
}
