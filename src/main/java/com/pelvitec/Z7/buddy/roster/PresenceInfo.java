package com.pelvitec.Z7.buddy.roster;

/**
 * Presence to set. SetPresenceCall reads the status code, the message and the visibility flag.
 */
public interface PresenceInfo
{
    int getStatus();

    String getMessage();

    boolean isVisible();
}
