package com.pelvitec.Z7.buddy.roster;

/**
 * Presence to set. SetPresenceCall reads the status code, the message and the visibility flag.
 */
public interface PresenceInfo
{
    int getStatus();

    String getMessage();

    boolean isVisible();

    /** The status code under the name the IM screens read it (presence mode). */
    default int getMode()
    {
        return getStatus();
    }

    /** The message under the name the IM screens read it. */
    default String getStatusText()
    {
        return getMessage();
    }
}
