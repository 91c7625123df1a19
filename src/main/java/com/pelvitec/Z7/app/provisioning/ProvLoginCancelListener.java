/*
 * Finishes the whole ProvLogin activity whenever the dialog it is attached to is cancelled, rather
 * than just dropping the dialog.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ProvLoginCancelListener implements DialogInterface.OnCancelListener
{
    final ProvLogin login;
    
    ProvLoginCancelListener(final ProvLogin login)
    {
        this.login = login;
    }
    
    @Override
    public void onCancel(final DialogInterface dialog)
    {
        login.finish();
    }
}
