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

    /** The client version sent in the device profile: the configured version. */
    default String getClientVersion() { return getVersion(); }

    /** The carrier the client is branded for. */
    default String getCarrierName() { return getBrandId(); }

    /** The relay port reported in the device profile. */
    default int getResourceUri() { return getRelayPort(); }

    /** The client software version reported in the device profile. */
    default String getCredentialId() { return getVersion(); }

    /** Exchange (IAS) support reported in the device profile. */
    default boolean isExchangeSupported() { return isIasEnabled(); }
}
