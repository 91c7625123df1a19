/*
 * Receives the result of the staged provisioning request. Null or invalid results show the
 * already-provisioned toast, while valid ones register ProvStaged as the provisioning state's
 * activity and start progress.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.BaseLifecycleListener;
import com.pelvitec.account.proxy.Validatable;
import com.pelvitec.Z7.shared.Z7Logger;

class ProvStagedResultCallback extends BaseLifecycleListener
{
    final ProvStaged staged;
    
    ProvStagedResultCallback(final ProvStaged staged)
    {
        this.staged = staged;
    }
    
    @Override
    public void onResult(final Object data)
    {
        final Validatable result = (Validatable) data;
        if (result == null || !result.isValid()) {
            Toast.makeText(staged, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
        }
        else {
            // Unlike ProvOtherResultCallback, no pending request is stored here.
            staged.provisioningState.activity = staged;
            Z7Logger.finest("ProvStaged", "sent additional connector data:");
            staged.startProgress(null);
        }
    }
}
