/*
 * Opens the subscription renewal page in an external viewer and closes when the user comes back.
 * onCreate appends DisclaimerUrlBuilder's renewal query to the configured base URL and starts an
 * ACTION_VIEW for a result; onActivityResult finishes on that request code and passes any other
 * code to the base class.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

public class ProvSubscriptionRenewal extends Z7AppBaseActivity
{
    private final static int REQUEST_SUBSCRITION_RENEWAL = 205;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String url = getString(R.string.client_on_device_subscription_renewal_url) + "?"
                + DisclaimerUrlBuilder.buildRenewalQuery(this);

        Intent webAccess = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityForResult(webAccess, REQUEST_SUBSCRITION_RENEWAL);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The viewer's result code is ignored: any return from the renewal page closes this
        // activity.
        if (requestCode == REQUEST_SUBSCRITION_RENEWAL)
        {
            finish();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
