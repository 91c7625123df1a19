/*
 * Receives the outcome of the account submission made at stage 3 of the manual setup wizard. It
 * either reports that the account is already provisioned or hands the request on to the progress
 * flow.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.BaseLifecycleListener;
import com.pelvitec.account.proxy.Validatable;

class ProvOtherResultCallback extends BaseLifecycleListener
{
    final ProvOtherNextClickListener owner;
    
    ProvOtherResultCallback(final ProvOtherNextClickListener owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onResult(final Object data)
    {
        final Validatable result = (Validatable) data;
        // A null result and an invalid one are handled alike, with a short toast, and the wizard
        // stays on its current page.
        if (result == null || !result.isValid()) {
            // already provisioned or other an error
            Toast.makeText(owner.owner, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
        }
        else {
            // owner.owner is the ProvOther activity; it is recorded as the provisioning state's
            // activity and keeps the request as pendingRequest before progress starts.
            owner.owner.provisioningState.activity = owner.owner;
            owner.owner.pendingRequest = result;
            owner.owner.startProgress(null);
        }
    }
}
