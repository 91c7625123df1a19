package com.pelvitec.Z7.common;

import android.os.Bundle;

import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;

import java.util.List;
import java.util.Map;

/** Engine side of IZ7Common for tests: records sendRequest, configure and registered callbacks. */
public class RecordingCommonStub extends Z7CommonStub {
    public final List<Object> seen;

    public RecordingCommonStub(List<Object> seen) { this.seen = seen; }

    public int sendRequest(Bundle b) {
        seen.add(b.getString("username"));
        b.putInt("account_id", 42);
        return 42;
    }

    public int configure(boolean emailEnabled, boolean imEnabled) {
        seen.add(emailEnabled);
        seen.add(imEnabled);
        return 1;
    }

    public void registerCallbackWithFilter(Z7ServiceCallbackIface callback, Z7CallbackFilter filter) {
        seen.add(callback);
        seen.add(filter);
    }

    public boolean isActive() { return false; }
    /** The engine's removal of a callback (transaction 2). */
    public void registerCallback(Z7ServiceCallbackIface callback) { seen.add(callback); }
    public void reportError(int errorCode) { }
    public boolean isConnected() { return false; }
    public void cancelAccount(int accountId) { }
    public String fetchValue(String key) { return null; }
    public void registerListener(String service, String serviceVersion, MigrationInfoCallback callback) { }
    public int registerIds(int[] resources, AvailableConnectorsCallback callback) { return 0; }
    public int getState() { return 0; }
    public int getStatus(String reason) { return 0; }
    public void clearKey(String serviceId) { }
    public void updateResources(List resource) { }
    public boolean isReady() { return false; }
    public boolean isSynced() { return false; }
    public boolean isPaused() { return false; }
    public void notifyEvent(int evt, String key, String value) { }
    public void notifyEventData(int evt, Map data) { }
}
