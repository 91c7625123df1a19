/*
 * Yes-button handler of the wait dialog's cancel confirmation. It closes the wait dialog through
 * closeWithoutConfirm, so no further confirmation appears.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

import com.pelvitec.Z7.shared.Z7Logger;

class ProvWaitDialogCancelListener implements DialogInterface.OnClickListener
{
    final ProvWaitDialog dialog;
    
    ProvWaitDialogCancelListener(final ProvWaitDialog dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int i)
    {
        Z7Logger.finest("ProvProgressDialog", "cancel approved.");
        dialog.closeWithoutConfirm();
    }
}
