package com.pelvitec.provisioning;

/**
 * Field tags of the connector settings and cell location that the provisioning requests carry
 * (sendLogin, sendProvisioningData), beside the numbered tags written inline there.
 */
public final class PacketField {
    public static final int TAG_FIELD_LOCN = 113;
    public static final int TAG_FIELD_LOCL = 114;
    public static final int TAG_FIELD_SETTINGS_PROFILE = 115;
    public static final int TAG_FIELD_SETTINGS_LABEL = 116;
    public static final int TAG_FIELD_SETTINGS_PROPERTIES = 117;
    public static final int TAG_FIELD_SETTINGS_ENABLED = 118;
    public static final int TAG_FIELD_SETTINGS_TITLE = 119;
    public static final int TAG_FIELD_SETTINGS_EXTENSIONS = 120;
    public static final int TAG_FIELD_SETTINGS_OPTIONS = 121;
    public static final int TAG_FIELD_SETTINGS_PARAMETERS = 122;
    public static final int TAG_FIELD_SETTINGS_ATTRIBUTES = 123;
    public static final int TAG_FIELD_SETTINGS_NAME = 124;
    public static final int TAG_FIELD_SETTINGS_IDENTIFIER = 125;
    public static final int TAG_FIELD_SETTINGS_DESCRIPTION = 126;

    private PacketField() {
    }
}
