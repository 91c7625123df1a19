/*
 * Positive-button handler that sets the login to ignore the certificate and then replays the Next
 * click with a null view.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ProvLoginConfirmListener implements DialogInterface.OnClickListener
{
    final ProvLogin login;
    
    ProvLoginConfirmListener(final ProvLogin login)
    {
        this.login = login;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // The flag is set before the replay so that the repeated attempt already sees it.
        login.ignoreCert = true;
        login.nextClickListener.onClick(null);
    }
}
