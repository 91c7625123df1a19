package com.pelvitec.Z7.service.settings;

/**
 * Server connection settings. Setters return whether the value was accepted and written.
 */
public interface ServerConfig {
    String getGsdAddress();

    String getRelayAddress();

    String getRelayEndpoint();

    int getRelayPort();

    boolean setRelayAddress(String relayAddress);

    boolean setBrandId(String brandId);

    String getBrandId();

    boolean isSimCardRequired();

    boolean setRelayPort(int port);

    String getVersion();

    boolean isPushEnabled();

    String getSmsTriggerPrefix();

    int getSmsTriggerPort();

    String getExternalLogPath();

    boolean isGsdEnabled();

    boolean isIasEnabled();

    boolean isRelayless();
}
