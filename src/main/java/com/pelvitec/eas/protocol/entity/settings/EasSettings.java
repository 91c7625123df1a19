/*
 * Settings request that carries one DeviceInformation as a nested item under
 * PROPERTY_DEVICE_INFORMATION.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

public class EasSettings extends SyncCollection {
    public void setDeviceInformation(DeviceInformation devInfo) {
        addItem(PROPERTY_DEVICE_INFORMATION, devInfo);
    }

    public DeviceInformation getDeviceInformation() {
        // The cast throws ClassCastException if some other type was stored under that key.
        return (DeviceInformation)getItem(PROPERTY_DEVICE_INFORMATION);
    }
}
