package com.pelvitec.setting;

import com.pelvitec.token.Result;

import java.util.List;

/**
 * The account side of the settings exchange: it keeps the level of each service and learns the
 * services the peer offers. SettingsManager records a requested level with setServiceState, and
 * confirms it with ackServiceState once the values of the message are applied. The older layer's
 * names for the same calls (buildServiceAdvertisement, processServiceStateChange) are joined here,
 * so an implementation gives one name of each pair.
 */
public interface ServiceSetupHandler {

    Result setServiceState(short serviceId, short state);

    Result processServiceAdvertisement(List services);

    byte getServiceState(short serviceId);

    /** Adds a ServiceState for each local service to the list. */
    default Result collectServiceStates(List services) {
        return buildServiceAdvertisement(services);
    }

    default Result buildServiceAdvertisement(List services) {
        return collectServiceStates(services);
    }

    default Result ackServiceState(short serviceId, short state) {
        return processServiceStateChange(serviceId, state);
    }

    default Result processServiceStateChange(short serviceId, short state) {
        return ackServiceState(serviceId, state);
    }

    /** Called when a settings packet arrives. */
    default void settingsPacketReceived() {
    }
}
