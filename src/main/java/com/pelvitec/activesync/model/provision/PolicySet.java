package com.pelvitec.activesync.model.provision;

/**
 * The device policy values that an EAS server sends with Provision. Password mode: 0 no password,
 * 1 password (simple allowed), 2 alphanumeric password.
 */
public class PolicySet {
    private final int minPasswordLength;
    private final int passwordMode;
    private final int maxPasswordFails;
    private final int maxScreenLockTime;
    private final boolean remoteWipe;

    public PolicySet(int minPasswordLength, int passwordMode, int maxPasswordFails, int maxScreenLockTime,
            boolean remoteWipe) {
        this.minPasswordLength = minPasswordLength;
        this.passwordMode = passwordMode;
        this.maxPasswordFails = maxPasswordFails;
        this.maxScreenLockTime = maxScreenLockTime;
        this.remoteWipe = remoteWipe;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public int getPasswordMode() {
        return passwordMode;
    }

    public int getMaxPasswordFails() {
        return maxPasswordFails;
    }

    public int getMaxScreenLockTime() {
        return maxScreenLockTime;
    }

    public boolean isRemoteWipe() {
        return remoteWipe;
    }

    public boolean isRequireRemoteWipe() {
        return remoteWipe;
    }

    public String toString() {
        return "PolicySet[minPasswordLength=" + minPasswordLength + ", passwordMode=" + passwordMode
                + ", maxPasswordFails=" + maxPasswordFails + ", maxScreenLockTime=" + maxScreenLockTime
                + ", remoteWipe=" + remoteWipe + "]";
    }
}
