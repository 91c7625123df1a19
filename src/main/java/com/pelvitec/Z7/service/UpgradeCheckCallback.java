/*
 * A listener shared by CommonAdapter's upgrade checks. A successful result is only logged. A
 * failed one becomes an upgrade-available callback bundle that is sent through the callback
 * sender.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.token.Result;

class UpgradeCheckCallback implements SearchListener {
    final CommonAdapter owner;
    
    UpgradeCheckCallback(CommonAdapter owner) {
        this.owner = owner;
    }
    
    @Override
    public void onSearchResult(SDTask task, Result result) {
        Z7Logger.finest("Z7CommonAdapter", "upgrade check finished with result: " + result);
        if (Result.isFailure(result)) {
            Z7Logger.warning("Z7CommonAdapter", "Upgrade check failed, reporting no upgrade available");
            Bundle fail = owner.context.getCallbackSender().createCallbackBundle(CallbackType.Z7_CALLBACK_UPGRADE_AVAILABLE.getCode(), 0);
            // An upgrade_type of -1 in a bundle created with value 0 reports that no upgrade is
            // available, as the warning above says.
            fail.putInt("upgrade_type", -1);
            owner.context.getCallbackSender().sendCallback(fail, 0);
        }
    }
    
};
