package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.shared.CallbackType;

class ProvUpgradeSwitchMap {
    // maps callback types to the case numbers of the upgrade switch
    static final int[] $SwitchMap$com$seven$Z7$shared$CallbackType = new int[CallbackType.values().length];

    static {
        try {
            // A constant missing at run time leaves its entry 0, which matches no case, instead of
            // failing class load.
            $SwitchMap$com$seven$Z7$shared$CallbackType[CallbackType.Z7_CALLBACK_UPGRADE_DOWNLOADED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
