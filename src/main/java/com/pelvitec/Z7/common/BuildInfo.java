/*
 * Holds the product name, the build version string and its numeric parts, and a set of feature
 * flags. The flags are computed once, at class load, by checking whether each feature name appears
 * as a whole entry in the comma-separated SUPPORTED_FEATURES list.
 */
package com.pelvitec.Z7.common;

/**
 * Contains versions and build numbers.
 */
public class BuildInfo {

    /**
     * Requires the name to follow the start of the list or a comma, with optional spaces, so that
     * the name cannot match the middle of a longer entry.
     */
    private static final String PATTERN_PREFIX = ".*(,|^)\\s*";


    /**
     * Requires the name to be followed by optional spaces and then a comma or the end of the list.
     */
    private static final String PATTERN_POSTFIX = "\\s*(,|$).*";


    /**
     * For example, FEATURE_IM_SUPPORTED is false even though "timescape" contains "im", because
     * that "im" follows a letter and not a comma or the start of the list.
     */
    private static final String SUPPORTED_FEATURES = "email,eas,appwidget,timescape,relayless";


   /**
    * General product name
    */
    public static final String GENERAL_PRODUCT_NAME = "Hotmail";
    public static final String GENERAL_PRODUCT_VERSION = "7.8.2";

    public static final String BUILD_VERSION = "28.44.9150.1";

    /**
     * Build version information
     */
    public static final int VERSION_MAJOR_KEY = Integer.valueOf("28");
    /**
     * These parts match the dot-separated fields of BUILD_VERSION, but they are parsed from their
     * own literals, so changing BUILD_VERSION does not update them.
     */
    public static final int VERSION_BUILD_MAJOR_KEY = Integer.valueOf("44");
    public static final int VERSION_BUILD_MINOR_KEY = Integer.valueOf("9150");
    public static final int VERSION_BRANCH_IDENTIFIER_KEY = Integer.valueOf("1");

    /**
     * Branding build version information
     */
    public static final int BRAND_VERSION_MAJOR_KEY = Integer.valueOf("28");
    public static final int BRAND_VERSION_BUILD_MAJOR_KEY = Integer.valueOf("44");
    public static final int BRAND_VERSION_BUILD_MINOR_KEY = Integer.valueOf("9150");
    public static final int BRAND_VERSION_BRANCH_IDENTIFIER_KEY = Integer.valueOf("1");

    /**
     * Common format of all build and package names
     */
    public static final String Package = "com.valrevio.Z7";

    /**
     * Supported feature set as of the current build
     */
    public static final boolean FEATURE_EMAIL_SUPPORTED       = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "email"        + PATTERN_POSTFIX);
    public static final boolean FEATURE_IM_SUPPORTED          = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "im"           + PATTERN_POSTFIX);
    public static final boolean FEATURE_EAS_SUPPORTED         = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "eas"          + PATTERN_POSTFIX);
    public static final boolean FEATURE_APPWIDGET_SUPPORTED   = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "appwidget"    + PATTERN_POSTFIX);
    public static final boolean FEATURE_TIMESCAPE_SUPPORTED   = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "timescape"    + PATTERN_POSTFIX);
    /**
     * Both this flag and FEATURE_PING_SUPPORTED evaluate to false, because neither name is in the
     * list.
     */
    public static final boolean FEATURE_TRIGGERS_SUPPORTED    = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "triggers"     + PATTERN_POSTFIX);
    public static final boolean FEATURE_PING_SUPPORTED        = SUPPORTED_FEATURES.matches(PATTERN_PREFIX + "ping"         + PATTERN_POSTFIX);
}
