/*
 * Device description (model, IMEI, OS, OS language, friendly name, phone number) kept as string
 * properties in the inherited SyncCollection, with each setter storing under the same key its
 * getter reads.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

public class DeviceInformation extends SyncCollection {
    public DeviceInformation() {
    }

    /**
     * Setters and getters pair only by key, and no property is derived from another. What a getter
     * returns for a property that was never set depends on how the inherited getString handles a
     * missing key.
     */
    public void setModel(String model) {
        addItem(PROPERTY_MODEL, model);
    }

    public void setImei(String imei) {
        addItem(PROPERTY_IMEI, imei);
    }

    public void setOs(String os) {
        addItem(PROPERTY_OS, os);
    }

    public void setPhoneNumber(String phoneNumber) {
        addItem(PROPERTY_PHONE_NUMBER, phoneNumber);
    }


    public void setFriendlyName(String friendlyName) {
        addItem(PROPERTY_FRIENDLY_NAME, friendlyName);
    }

    public void setOsLanguage(String osLanguage) {
        addItem(PROPERTY_OS_LANGUAGE, osLanguage);
    }

    public String getModel() {
        return getString(PROPERTY_MODEL);
    }

    public String getImei() {
        return getString(PROPERTY_IMEI);
    }

    public String getOs() {
        return getString(PROPERTY_OS);
    }

    public String getOsLanguage() {
        return getString(PROPERTY_OS_LANGUAGE);
    }

    public String getFriendlyName() {
        return getString(PROPERTY_FRIENDLY_NAME);
    }

    public String getPhoneNumber() {
        return getString(PROPERTY_PHONE_NUMBER);
    }
}
