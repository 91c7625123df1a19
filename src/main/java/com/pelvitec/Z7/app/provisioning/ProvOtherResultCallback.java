package com.pelvitec.Z7.app.provisioning;

import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account.BaseLifecycleListener;
import com.pelvitec.Z7.account.proxy.Validatable;

/**
 * Handles the settings submission result for the ProvOther wizard.
 */
class ProvOtherResultCallback extends BaseLifecycleListener<Validatable>
{
    final ProvOtherNextClickListener owner;
    
    ProvOtherResultCallback(final ProvOtherNextClickListener owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onResult(final Validatable result)
    {
        // A null result is treated the same as an invalid one.
        if (result == null || !result.isValid()) {
            // already provisioned or other an error
            Toast.makeText(owner.owner, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
        }
        else {
            // On success the activity is registered as current and keeps the request before
            // progress starts.
            owner.owner.provisioningState.currentActivity = owner.owner;
            owner.owner.pendingRequest = result;
            owner.owner.startProgress(null);
        }
    }
}
