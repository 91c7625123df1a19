package com.pelvitec.activesync.eas.provision;

import com.pelvitec.activesync.model.provision.PolicySet;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.protocol.provision.ProvisionData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an EAS Provision response (code page 14): the policy key, the EASProvisionDoc policy
 * values and a RemoteWipe request. parse returns true when the response status is 1 (success).
 */
public class ProvisionParser extends Parser {
    private static final int PROVISION = 901;
    private static final int POLICIES = 902;
    private static final int POLICY = 903;
    private static final int POLICY_KEY = 905;
    private static final int DATA = 906;
    private static final int STATUS = 907;
    private static final int REMOTE_WIPE = 908;
    private static final int PROVISION_DOC = 909;
    private static final int DEVICE_PASSWORD_ENABLED = 910;
    private static final int ALPHANUMERIC_PASSWORD_REQUIRED = 911;
    private static final int MIN_PASSWORD_LENGTH = 916;
    private static final int MAX_INACTIVITY_TIME = 917;
    private static final int MAX_PASSWORD_FAILS = 918;

    private ProvisionData settings;
    private int status;
    private boolean remoteWipe;
    private int minPasswordLength;
    private int passwordMode;
    private int maxPasswordFails;
    private int maxScreenLockTime;
    private boolean hasPolicy;

    public void setSettings(ProvisionData settings) {
        this.settings = settings;
    }

    public ProvisionData getSettings() {
        return settings;
    }

    public boolean parse(InputStream in) throws IOException {
        setInput(in);
        if (nextTag(START_DOCUMENT) != PROVISION) {
            throw new IOException("Not a Provision response");
        }
        int policyStatus = 1;
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == STATUS) {
                status = getValueInt();
            } else if (tag == POLICIES) {
                policyStatus = parsePolicies();
            } else if (tag == REMOTE_WIPE) {
                remoteWipe = true;
                skipTag();
            } else {
                skipTag();
            }
        }
        if (status != 1 || policyStatus != 1) {
            return false;
        }
        ProvisionData result = new ProvisionData();
        if (settings != null) {
            result.setPolicyKey(settings.getPolicyKey());
            result.setPolicySet(settings.getPolicySet());
        }
        if (policyKey != null) {
            result.setPolicyKey(policyKey);
        }
        if (hasPolicy || remoteWipe) {
            result.setPolicySet(new PolicySet(minPasswordLength, passwordMode, maxPasswordFails,
                    maxScreenLockTime, remoteWipe));
        }
        settings = result;
        return true;
    }

    private String policyKey;

    private int parsePolicies() throws IOException {
        int policyStatus = 1;
        while (nextTag(POLICIES) != END) {
            if (tag == POLICY) {
                while (nextTag(POLICY) != END) {
                    if (tag == POLICY_KEY) {
                        policyKey = getValue();
                    } else if (tag == STATUS) {
                        policyStatus = getValueInt();
                    } else if (tag == DATA) {
                        parseData();
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        return policyStatus;
    }

    private void parseData() throws IOException {
        while (nextTag(DATA) != END) {
            if (tag == PROVISION_DOC) {
                hasPolicy = true;
                while (nextTag(PROVISION_DOC) != END) {
                    switch (tag) {
                    case DEVICE_PASSWORD_ENABLED:
                        if (getValueInt() == 1 && passwordMode == 0) {
                            passwordMode = 1;
                        }
                        break;
                    case ALPHANUMERIC_PASSWORD_REQUIRED:
                        if (getValueInt() == 1) {
                            passwordMode = 2;
                        }
                        break;
                    case MIN_PASSWORD_LENGTH:
                        minPasswordLength = getValueInt();
                        break;
                    case MAX_INACTIVITY_TIME:
                        maxScreenLockTime = getValueInt();
                        break;
                    case MAX_PASSWORD_FAILS:
                        maxPasswordFails = getValueInt();
                        break;
                    default:
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
    }
}
