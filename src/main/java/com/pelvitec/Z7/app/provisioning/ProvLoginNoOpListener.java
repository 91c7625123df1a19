/*
 * Dialog button handler with an empty body, so pressing the button only lets the dialog close by
 * its default behaviour.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ProvLoginNoOpListener implements DialogInterface.OnClickListener
{
    final ProvLogin login;
    
    ProvLoginNoOpListener(final ProvLogin login)
    {
        this.login = login;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
    }
}
