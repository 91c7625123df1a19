/*
 * Positive-button handler of a cancel confirmation that sets RESULT_CANCELED on the progress
 * activity and then finishes it.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelvitec.Z7.shared.Z7Logger;

class ProvProgressCancelListener implements DialogInterface.OnClickListener
{
    final ProvProgress progress;
    
    ProvProgressCancelListener(final ProvProgress progress)
    {
        this.progress = progress;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        Z7Logger.finest("ProvProgress", "cancel approved.");
        // The result is set before finish so that the caller receives the cancellation.
        progress.setResult(Activity.RESULT_CANCELED);
        progress.finish();
    }
}
