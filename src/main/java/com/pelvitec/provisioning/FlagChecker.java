package com.pelvitec.provisioning;

/**
 * Interface for checking support and setting
 */
public interface FlagChecker {
    
    /**
     * Both checks are made relative to the given base address.
     */
    boolean isSet(byte operator, TransportAddress base);

    boolean isAllowed(byte checkMask, TransportAddress base);

}
