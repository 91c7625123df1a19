/*
 * Passes service callback events to SyncAdapterHelper.onCallbackEvent as a type and an account id.
 * A bundle without a "result" entry is dropped; when the entry is present, its value is passed as
 * the account id.
 */
package com.pelvitec.Z7.adapter;

import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.shared.CallbackType;

class SyncCallback extends Z7ServiceCallbackStub {

    final SyncAdapterHelper helper;

    SyncCallback(SyncAdapterHelper parent)
    {
        this.helper = parent;
    }

    @Override
    public void deliverBundle(Bundle b)
    {
        int evt = b.getInt("event-id");
        if (b.containsKey("result"))
        {
            int val = b.getInt("result");
            this.helper.onCallbackEvent(CallbackType.fromId(evt), val);
        }
    }

    @Override
    public void registerCallback(Z7ServiceCallback callback)
    {
        this.helper.onCallbackEvent(callback.getType(), callback.getAccountId());
    }
}
