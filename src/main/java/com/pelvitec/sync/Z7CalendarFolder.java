package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.util.FeedEntry;
import java.util.List;

/**
 * Calendar folder record, stored in the field map of a task item: the folder's properties stand
 * under the task fields that CalendarSyncItemKey hashes (name = text, as the folder sync writes it,
 * access level = priority, default flag = completed, time zone rules = recurrence, owners = items),
 * plus the colour (under the events' colour key) and the location.
 */
public class Z7CalendarFolder extends TaskItem
{
    public Z7CalendarFolder()
    {
        super();
    }

    public Z7CalendarFolder(FeedEntry e)
    {
        super(e);
    }

    @Override
    public String getName()
    {
        return getText();
    }

    @Override
    public void setName(String name)
    {
        setText(name);
    }

    @Override
    public boolean hasName()
    {
        return hasText();
    }

    public String getColor()
    {
        return getString(Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }

    public void setColor(String color)
    {
        setField(Z7Constants.Z7_KEY_CALENDAR_COLOR_ID, color);
    }

    public boolean hasColor()
    {
        return hasField(Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }

    public int getAccessLevel()
    {
        return getPriority();
    }

    public void setAccessLevel(Integer level)
    {
        setPriority(level);
    }

    public boolean hasAccessLevel()
    {
        return hasPriority();
    }

    public boolean isDefault()
    {
        return isCompleted();
    }

    public void setDefault(boolean isDefault)
    {
        setCompleted(Boolean.valueOf(isDefault));
    }

    public ShortRecord getTimezone()
    {
        return getRecurrenceRule();
    }

    public void setTimezone(ShortRecord rules)
    {
        setRecurrenceRule(rules);
    }

    public boolean hasTimezone()
    {
        return hasRecurrenceRule();
    }

    public List getOwners()
    {
        return getItems();
    }

    public void setOwners(List<String> owners)
    {
        setItems(owners);
    }

    public boolean hasOwners()
    {
        return hasItems();
    }

    public String getLocation()
    {
        return getString(Z7Constants.Z7_KEY_CALENDAR_LOCATION);
    }

    public void setLocation(String location)
    {
        setField(Z7Constants.Z7_KEY_CALENDAR_LOCATION, location);
    }

    public boolean hasLocation()
    {
        return hasField(Z7Constants.Z7_KEY_CALENDAR_LOCATION);
    }

    /** Takes over every field that the other folder holds; fields it lacks stay as they are. */
    public void updateFrom(Z7CalendarFolder other)
    {
        putAll(other);
    }
}
