/*
 * Settings response holding the overall status, the device information status and a list of email
 * addresses as keyed items in the inherited SyncCollection.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

import java.util.List;

public class EasSettingsResponse extends SyncCollection {
    public void setDeviceInformationStatus(Integer devInfoStatus) {
        addItem(PROPERTY_DEVICE_INFORMATION_STATUS, devInfoStatus);
    }

    public Integer getDeviceInformationStatus() {
        return getInt(PROPERTY_DEVICE_INFORMATION_STATUS);
    }

    public Integer getStatus() {
        return getInt(PROPERTY_STATUS);
    }

    public void setStatus(Integer status) {
        addItem(PROPERTY_STATUS, status);
    }

    public List<String> getEmailAddresses() {
        // The unchecked cast is not checked at run time, so a list holding non-strings fails only
        // when one of its elements is read as a String.
        return (List<String>)getItem(PROPERTY_EMAIL_ADDRESSES_LIST);
    }


    public void putEmailAddresses(List<String> emailAddresses) {
        addItem(PROPERTY_EMAIL_ADDRESSES_LIST, emailAddresses);
    }
}
