/*
 * Click handler that moves the staged setup on to login through continueToLogin, ignoring the
 * clicked view.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.view.View.OnClickListener;

class ProvStagedNextListener implements OnClickListener
{
    final ProvStaged staged;
    
    ProvStagedNextListener(final ProvStaged staged)
    {
        this.staged = staged;
    }
    
    @Override
    public void onClick(final View v)
    {
        staged.continueToLogin();
    }
}
