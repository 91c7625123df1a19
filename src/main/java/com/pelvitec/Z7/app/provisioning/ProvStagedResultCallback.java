package com.pelvitec.Z7.app.provisioning;

import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account.BaseLifecycleListener;
import com.pelvitec.Z7.account.proxy.Validatable;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Result of sending the additional connector data in the ProvStaged flow.
 */
class ProvStagedResultCallback extends BaseLifecycleListener<Validatable>
{
    final ProvStaged staged;
    
    ProvStagedResultCallback(final ProvStaged staged)
    {
        this.staged = staged;
    }
    
    @Override
    public void onResult(final Validatable result)
    {
        // Null and invalid results both show the already-provisioned message and start no
        // progress.
        if (result == null || !result.isValid()) {
            Toast.makeText(staged, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
        }
        else {
            staged.provisioningState.currentActivity = staged;
            Z7Logger.finest("ProvStaged", "sent additional connector data:");
            staged.startProgress(null);
        }
    }
}
