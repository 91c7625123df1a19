package com.pelvitec.Z7.common;

/**
 * Allows builds to check if their com.Z7.service classes are up-to-date.
 */
public class AIDLVersionInfo {
    /**
     * One value each for the common, email and IM bindings.
     */
    public static final String COMMON_BIND_HASH = "48003db9d7244a2e54594686cd27ddb4";
    public static final String EMAIL_BIND_HASH = "6ced2c8ec5b1b4d49c860f8d38f982f4";
    public static final String IM_BIND_HASH = "0b5da048b4a33a16720f3aec910cfda4";    
}
