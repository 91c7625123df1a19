/*
 * Dialog button handler that sends any press to the MSISDN validation activity's onCancelPressed,
 * whatever the dialog or button.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ProvMsisdnConfirmListener
        implements DialogInterface.OnClickListener
{
    
    final MsisdnValidationActivity activity;
    
    ProvMsisdnConfirmListener(final MsisdnValidationActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.onCancelPressed();
    }
}
