package com.pelvitec.protocol;

/**
 * Names of the IM operation modes for the logs: 0 offline, 1 standby (reachable through the
 * relay while the client is away), 2 online.
 */
public class OperationModeNames {

    private OperationModeNames() {
    }

    public static String toName(int mode) {
        switch (mode) {
            case 0:
                return "offline";
            case 1:
                return "standby";
            case 2:
                return "online";
            default:
                return "unknown(" + mode + ")";
        }
    }
}
