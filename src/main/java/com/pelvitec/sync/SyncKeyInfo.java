/*
 * Holds a key, title, position, length and flags in a FeedEntry. It reuses the same slots to model
 * a meeting attendee: name maps to title, email to key, status to flags, and role to position.
 * Getters fall back to fixed defaults when a slot is absent, and the has methods tell absence
 * apart from a stored default. mergeFrom and copyAllFrom move values between instances, and equals
 * compares key, title, position and length but not flags.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.SyncKeys;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import static com.pelvitec.Z7.common.SyncKeys.Z7_FLAGS;
import static com.pelvitec.Z7.common.SyncKeys.Z7_KEY;
import static com.pelvitec.Z7.common.SyncKeys.Z7_LENGTH;
import static com.pelvitec.Z7.common.SyncKeys.Z7_POSITION;
import static com.pelvitec.Z7.common.SyncKeys.Z7_TITLE;
import java.util.Objects;


public class SyncKeyInfo extends FeedEntry
{
    public SyncKeyInfo()
    {
    }

    public SyncKeyInfo(FeedEntry pFeedEntry)
    {
        super(pFeedEntry);
    }

    public Result setKey(String pKey)
    {
        this.set(Z7_KEY, pKey);
        return Result.OK;
    }

    public String getKey()
    {
        // The cast throws ClassCastException if anything other than a String is stored under the
        // key.
        return (String) this.get(Z7_KEY);
    }

    /** As a meeting attendee: the attendee's display name, kept as the title. */
    public String getName()
    {
        return getTitle();
    }

    public void setName(String name)
    {
        setTitle(name);
    }

    /** As a meeting attendee: the attendee's e-mail address, kept as the key. */
    public String getEmail()
    {
        return getKey();
    }

    public void setEmail(String email)
    {
        setKey(email);
    }

    /** As a meeting attendee: the response status (Z7MeetingParticipant.Z7_PARTICIPANT_STATUS_*, NONE when unset), kept as the flags. */
    public int getStatus()
    {
        // Status shares the flags slot, so setFlags and setStatus overwrite each other. The
        // defaults also differ: unset flags read 0 through getFlags but NONE through this getter.
        return this.getInt(Z7_FLAGS, Z7MeetingParticipant.Z7_PARTICIPANT_STATUS_NONE);
    }

    public void setStatus(int status)
    {
        this.set(Z7_FLAGS, Integer.valueOf(status));
    }

    /** As a meeting attendee: the role (Z7MeetingParticipant.Z7_PARTICIPANT_ROLE_*, OTHER when unset), kept as the position. */
    public Integer getRole()
    {
        // Role shares the position slot, so an unset slot reads as ROLE_OTHER here but as 3
        // through getPosition.
        return Integer.valueOf(this.getInt(Z7_POSITION, Z7MeetingParticipant.Z7_PARTICIPANT_ROLE_OTHER));
    }

    public void setRole(int role)
    {
        this.set(Z7_POSITION, Integer.valueOf(role));
    }

    public Result setTitle(String pTitle)
    {
        this.set(Z7_TITLE, pTitle);
        return Result.OK;
    }

    public String getTitle()
    {
        return (String) this.get(Z7_TITLE);
    }

    public Result setPosition(Integer pPosition)
    {
        this.set(Z7_POSITION, pPosition);
        return Result.OK;
    }

    public Integer getPosition()
    {
        // An unset position reads as 3, and hasPosition is the only way to tell it apart from a
        // stored 3.
        return new Integer(this.getInt(Z7_POSITION,3));
    }

    public boolean hasPosition()
    {
        return this.contains(Z7_POSITION);
    }

    public Result setLength(Integer pLength)
    {
        set(Z7_LENGTH, pLength);
        return Result.OK;
    }

    public Integer getLength()
    {
        // An unset length reads as 4. Use hasLength to detect absence.
        return new Integer(getInt(Z7_LENGTH,4));
    }

    public boolean hasLength()
    {
        return contains(Z7_LENGTH);
    }

    public Result setFlags(Integer pFlags)
    {
        set(Z7_FLAGS, pFlags);
        return Result.OK;
    }

    public Integer getFlags()
    {
        return new Integer(getInt(Z7_FLAGS,0));
    }

    public boolean hasFlags()
    {
        return contains(Z7_FLAGS);
    }

    /**
     * The key is always overwritten, even with null. Position, length and flags are copied only
     * when present in the source, and the title is never copied.
     */
    public Result mergeFrom(SyncKeyInfo pInfo)
    {
        setKey(pInfo.getKey());
        if (pInfo.hasPosition()) {
            setPosition(pInfo.getPosition());
        }
        if (pInfo.hasLength()) {
            setLength(pInfo.getLength());
        }
        if (pInfo.hasFlags()) {
            setFlags(pInfo.getFlags());
        }
        return Result.OK;
    }

    @Override
    public boolean equals(Object pObject)
    {
        boolean result;
        if (!(pObject instanceof SyncKeyInfo)) {
            result = false;
        } else {
            SyncKeyInfo info = (SyncKeyInfo)pObject;
            // Position and length are compared through their defaulting getters. An unset position
            // therefore equals a stored 3, and an unset length equals a stored 4.
            result = (Objects.equals(getKey(), info.getKey()) && Objects.equals(getTitle(), info.getTitle())
                    && getPosition().equals(info.getPosition()) && getLength().equals(info.getLength()));
        }
        return result;
    }

    public boolean isSameTitle(SyncKeyInfo pInfo)
    {
    	// A null title in the argument gives false. A null title here with a non-null argument
    	// also gives false, because equalsIgnoreCase returns false for null.
    	boolean result = false;
    	String title = pInfo.getTitle();
        if (title != null)
        	result = title.equalsIgnoreCase(getTitle());
        return result;
    }

    public void copyAllFrom(SyncKeyInfo pInfo)
    {
        // Values are read through the defaulting getters. An unset source slot is therefore stored
        // here as its default: position 3, flags 0, length 4. Key and title are left untouched.
        setPosition(pInfo.getPosition());
        setFlags(pInfo.getFlags());
        setLength(pInfo.getLength());
    }
}
