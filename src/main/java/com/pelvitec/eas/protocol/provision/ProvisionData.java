package com.pelvitec.eas.protocol.provision;

import com.pelvitec.activesync.model.provision.PolicySet;

/**
 * An EAS device policy: the policy key to send as X-MS-PolicyKey and the policy values the server
 * asks for (the result of a Provision exchange, stored per account and combined across accounts).
 */
public class ProvisionData {
    private String policyKey;
    private PolicySet policySet;

    public ProvisionData() {
    }

    /**
     * A combined policy: minAle is the minimum length of an alphanumeric password, minWin that of
     * a simple one; irmEnabled means a password is required.
     */
    public ProvisionData(int maxFailedAttempts, int maxExpirationTime, int minAle, int minWin, boolean irmEnabled) {
        this.policySet = new PolicySet(Math.max(minAle, minWin), minAle > 0 ? 2 : (irmEnabled || minWin > 0 ? 1 : 0),
                maxFailedAttempts, maxExpirationTime, false);
    }

    public String getKey() {
        return policyKey;
    }

    public void setKey(String key) {
        this.policyKey = key;
    }

    public PolicySet getValues() {
        return policySet;
    }

    public void setValues(PolicySet values) {
        this.policySet = values;
    }

    public int getMaxFailedAttempts() {
        return policySet == null ? 0 : policySet.getMaxPasswordFails();
    }

    public int getMaxExpirationTime() {
        return policySet == null ? 0 : policySet.getMaxScreenLockTime();
    }

    public int getMinAle() {
        return policySet != null && policySet.getPasswordMode() == 2 ? policySet.getMinPasswordLength() : 0;
    }

    public int getMinWin() {
        return policySet != null && policySet.getPasswordMode() == 1 ? policySet.getMinPasswordLength() : 0;
    }

    public boolean isIrmEnabled() {
        return policySet != null && policySet.getPasswordMode() != 0;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public void setPolicyKey(String policyKey) {
        this.policyKey = policyKey;
    }

    public PolicySet getPolicySet() {
        return policySet;
    }

    public void setPolicySet(PolicySet policySet) {
        this.policySet = policySet;
    }

    public PolicySet getPolicy() {
        return policySet;
    }
}
