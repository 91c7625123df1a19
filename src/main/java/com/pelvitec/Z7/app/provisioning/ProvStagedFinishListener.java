/*
 * Click handler for the staged setup that runs ProvStaged's progress task, whichever view was
 * clicked.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.view.View.OnClickListener;

class ProvStagedFinishListener implements OnClickListener
{
    final ProvStaged staged;
    
    ProvStagedFinishListener(final ProvStaged staged)
    {
        this.staged = staged;
    }
    
    @Override
    public void onClick(final View v)
    {
        staged.runProgressTask();
    }
}
