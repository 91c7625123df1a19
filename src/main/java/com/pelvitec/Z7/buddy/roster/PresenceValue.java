package com.pelvitec.Z7.buddy.roster;

/**
 * A presence value: status code, message, and whether the user signs in visible.
 */
public class PresenceValue implements PresenceInfo
{
    private final int status;
    private final String message;
    private final boolean visible;

    public PresenceValue(int status, String message, boolean visible)
    {
        this.status = status;
        this.message = message;
        this.visible = visible;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }
}
