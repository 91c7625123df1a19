/*
 * Constant order matters: GetStatusCall picks a constant by the engine's numeric code.
 */
package com.pelvitec.Z7.buddy.roster;

public enum PresenceStatus
{
    UNKNOWN,
    ONLINE,
    OFFLINE,
    OVER_TAKEN,
    UNREACHABLE,
    ERROR
}
