/*
 * Calendar event kept as typed accessors over the inherited field map, keyed by Z7Base and
 * Z7ExtConstants ids; each setter stores its value and returns OK. List fields (attendees,
 * exception, deleted and recurrence dates, children) are created on the first add, stored in the
 * map and then changed in place. Several getters wrap the stored entry in a new SyncKeyInfo,
 * SyncPreferences or CalendarItem on each call. Exception and recurrence dates stay ascending with
 * no duplicates, while deleted dates are appended as given.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.util.FeedEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.redact.LogFormatter;
import com.pelvitec.redact.MaskType;
import com.pelvitec.Z7.common.Z7ExtConstants;
import java.util.Objects;

public class CalendarItem extends SyncItemData
{
    public CalendarItem()
    {
    }
    
    public CalendarItem(FeedEntry e)
    {
        super(e);
    }

    public int compare(Object o) { return 0; }
    
    @Override
    public boolean equals(Object o) { return (compare(o) == 0); }
    
    public Result setSubject(String subject)
    {
        setField(Z7Base.CALENDAR_SUBJECT, subject);
        return Result.OK;
    }
    
    public String getSubject()
    {
        return getString(Z7Base.CALENDAR_SUBJECT);
    }
    
    public String getDisplaySubject()
    {
    	// Returns the subject after LogFormatter.mask with MaskType.SUBJECT; getSubject gives the
    	// unmasked text.
    	return LogFormatter.mask(getSubject(), MaskType.SUBJECT); 
    }
    
    public Result setLocation(String s)
    {
        setField(Z7Base.CALENDAR_LOCATION, s);
        return Result.OK;
    }
    
    public String getLocation() { return getString(Z7Base.CALENDAR_LOCATION); }
    
    public Result setOrganizer(String organizer)
    {
        setField(Z7Base.CALENDAR_ORGANIZER, organizer);
        return Result.OK;
    }

    public String getOrganizer()
    {
        return getString(Z7Base.CALENDAR_ORGANIZER);
    }

    /** Stores the organizer's e-mail address, the form getOrganizer returns. */
    public Result setOrganizer(SyncKeyInfo organizer)
    {
        // A null record stores null through the String overload.
        return setOrganizer(organizer == null ? null : organizer.getEmail());
    }

    /** The organizer as an attendee record (name and e-mail both the stored address, role organizer), or null. */
    public SyncKeyInfo getOrganizerInfo()
    {
        String org = getOrganizer();
        if (org == null)
            return null;
        SyncKeyInfo info = new SyncKeyInfo();
        info.setName(org);
        info.setEmail(org);
        info.setRole(0);
        return info;
    }

    public Result setStartTime(java.util.Date start)
    {
        setField(Z7Base.CALENDAR_START_TIME, start);
        return Result.OK;
    }
    
    public java.util.Date getStartTime()
    {
        return getDate(Z7Base.CALENDAR_START_TIME);
    }

    public Result setEndTime(java.util.Date end)
    {
        setField(Z7Base.CALENDAR_END_TIME, end);
        return Result.OK;
    }

    public java.util.Date getEndTime()
    {
        return getDate(Z7Base.CALENDAR_END_TIME);
    }
    
    public Result setEndOffset(int minuteOffset)
    {
        java.util.Date start = getStartTime();
        // Without a start time nothing is stored and MISSING_DATA is returned.
        if (start == null)
          return Result.MISSING_DATA;
        // The cast to long keeps the multiply from overflowing int: 40000 minutes is 2,400,000,000
        // ms, past Integer.MAX_VALUE. With a start of 10:00 and an offset of 90, the end becomes
        // 11:30.
        long newEndTime = start.getTime() + ((long)minuteOffset * 60 * 1000);
        return setEndTime(new java.util.Date(newEndTime));
    }
    
    public int getDurationMinutes()
    {
        java.util.Date start = getStartTime();
        java.util.Date end = getEndTime();
        int result = 0;
        // A missing start or end leaves the result at 0.
        if (start != null && end != null)
        {
            long durationMS = end.getTime() - start.getTime();
            // Integer division truncates, so 90 minutes 30 seconds gives 90. An end before the
            // start gives a negative count, which is then clamped to 0.
            result = (int)(durationMS/60000); // convert to minutes
            if (result < 0)  // is the end time before the start time?
              result = 0;
        }
        return result;
    }

    public Result setBusyStatus(Integer status)
    {
        setField(Z7Base.CALENDAR_BUSY_STATUS, status);
        return Result.OK;
    }

    public Integer getBusyStatus()
    {
    	return (Integer) getField(Z7Base.CALENDAR_BUSY_STATUS);
    }

    public boolean hasBusyStatus()
    {
        return hasField(Z7Base.CALENDAR_BUSY_STATUS);
    }

    public Result setSensitivity(Integer status)
    {
        setField(Z7Base.CALENDAR_SENSITIVITY, status);
        return Result.OK;
    }

    public Integer getSensitivity()
    {
    	return (Integer) getField(Z7Base.CALENDAR_SENSITIVITY);
    }
    
    public boolean hasSensitivity()
    {
        return hasField(Z7Base.CALENDAR_SENSITIVITY);
    }
    
    public Result setResponseStatus(Integer status)
    {
        setField(Z7Base.CALENDAR_RESPONSE_STATUS, status);
        return Result.OK;
    }

    public Integer getResponseStatus()
    {
        return (Integer) getField(Z7Base.CALENDAR_RESPONSE_STATUS);
    }

    public Result setAllDay(boolean a)
    {
        // Stored as a Boolean. isAllDay reads it with false as the default, so hasAllDay is what
        // tells an explicit false from no value.
        setField(Z7Base.CALENDAR_ALL_DAY, new Boolean(a));
        return Result.OK;
    }
    
    public boolean isAllDay()
    {
        return getBoolean(Z7Base.CALENDAR_ALL_DAY, false);
    }

    public boolean hasAllDay()
    {
        return hasField(Z7Base.CALENDAR_ALL_DAY);
    }

    public Result setMeetingStatus(int status)
    {
        setField(Z7Base.CALENDAR_MEETING_STATUS, new Integer(status));
        return Result.OK;
    }

    public int getMeetingStatus()
    {
        // Returns 0 when absent, so hasMeetingStatus is needed to tell an unset status from a
        // stored 0.
        return getInt(Z7Base.CALENDAR_MEETING_STATUS, 0);
    }

    public boolean hasMeetingStatus()
    {
        return hasField(Z7Base.CALENDAR_MEETING_STATUS);
    }
  
    public Result setReminderSet(boolean set)
    {
        // getBoolean defaults to false, and hasReminderSet tells an explicit false apart from an
        // unset flag.
        setField(Z7Base.CALENDAR_REMINDER_SET, new Boolean(set));
        return Result.OK;
    }
    
    public boolean isReminderSet()
    {
        return getBoolean(Z7Base.CALENDAR_REMINDER_SET, false);
    }
    
    public Result setRecurrence(SyncKeyInfo recur)
    {
        setField(Z7Base.CALENDAR_RECURRENCE, recur);
        return Result.OK;
    }

    public SyncKeyInfo getRecurrence()
    {
    	FeedEntry recur = (FeedEntry) getField(Z7Base.CALENDAR_RECURRENCE);
    	// A new SyncKeyInfo wraps the stored entry on each call; null comes back when no rule is
    	// stored.
    	return recur == null ? null : new SyncKeyInfo(recur);
    }

    public boolean hasReminderMinutes()
    {
    	Integer reminder = getReminderMinutes();
    	// A stored 0 counts the same as having no reminder.
    	return (reminder != null) && (reminder.intValue() != 0);
    }
  
    public Result clearAttendees() 
    {
        // Afterwards the list always exists, so hasAttendees is true even when there are no
        // attendees.
        List attendees = getList(Z7Base.CALENDAR_ATTENDEES);
        if (attendees == null) {
        	attendees = new ArrayList();
        	setField(Z7Base.CALENDAR_ATTENDEES, attendees);
        } else {
        	attendees.clear();
        }
        return Result.OK;
    }
    
    public Result addAttendee(SyncKeyInfo attendee)
    {
        List attendees = getList(Z7Base.CALENDAR_ATTENDEES);
        // The first attendee creates the list and is added without a search.
        if (attendees == null)
        {
            attendees = new ArrayList();
            setField(Z7Base.CALENDAR_ATTENDEES, attendees);
        }
        else
        {
            // A match found by isSameTitle is updated in place, so its position and the attendee
            // count stay the same.
            SyncKeyInfo existing = findAttendee(attendees, attendee);
            if (existing != null)
            {
                existing.copyAllFrom(attendee); // second one overrides first
                return Result.OK;
            }
        }
        // The argument object itself goes into the list.
        attendees.add(attendee);
        return Result.OK;
    }

    /**
     * Linear scan that returns the first attendee for which isSameTitle is true, or null.
     */
    private SyncKeyInfo findAttendee(List attendees, SyncKeyInfo attendee)
    {
        SyncKeyInfo result = null;
        Iterator it = attendees.iterator();
        while (it.hasNext())
        {
            SyncKeyInfo a = (SyncKeyInfo)it.next();
            if (a.isSameTitle(attendee))
            {
                result = a;
                break;
            }
        }
        return result;
    }

    /**
     * Matches on exact getTitle equality, not isSameTitle; an attendee without a name (an address
     * only) matches on its address. The merged values are written back with setFrom only when the
     * merge succeeds, and the merge result is returned. With no match, the attendee is appended and
     * OK is returned.
     */
    public Result mergeAttendee(SyncKeyInfo attendee)
    {
        Result result = Result.OK;
        List attendees = getList(Z7Base.CALENDAR_ATTENDEES);
        if (attendees != null)
        {
            Iterator it = attendees.iterator();
            while (it.hasNext())
            {
                FeedEntry entry = (FeedEntry)it.next();
                SyncKeyInfo current = new SyncKeyInfo(entry);
                if (attendee.getTitle() != null ? attendee.getTitle().equals(current.getTitle())
                        : Objects.equals(attendee.getKey(), current.getKey()))
                {
                    result = current.mergeFrom(attendee);
                    if (Result.isSuccess(result))
                    {
                        entry.setFrom(current);
                    }
                    // Returns at the first match, so later attendees with the same title are never
                    // visited.
                    return result;
                }
            }
            attendees.add(attendee);
        }
        else // no attendees yet
        {
            attendees = new ArrayList();
            setField(Z7Base.CALENDAR_ATTENDEES, attendees);
            attendees.add(attendee);
        }
        return result;
    }

    public int getAttendeeCount()
    {
        List attendees = getList(Z7Base.CALENDAR_ATTENDEES);
        return attendees == null ? 0 : attendees.size();
    }

    public SyncKeyInfo getAttendee(int index) 
    {
        SyncKeyInfo result = null;
        List attendees = getList(Z7Base.CALENDAR_ATTENDEES);
        // An index outside the list throws IndexOutOfBoundsException. Null comes back only when
        // there is no list or the element is null.
        FeedEntry attendee = attendees == null ? null : (FeedEntry)attendees.get(index);
        if (attendee != null)
            result = new SyncKeyInfo(attendee);
        return result;
    }
    
    public boolean hasAttendees()
    {
        // True after clearAttendees even when the list is empty; use getAttendeeCount to test
        // whether there are attendees.
        return hasField(Z7Base.CALENDAR_ATTENDEES);
    }
  
    public Result setBody(byte[] value)
    {
        setField(Z7Base.CALENDAR_BODY, value);
        return Result.OK;
    }
    
    public byte[] getBody()
    {
        return getBytes(Z7Base.CALENDAR_BODY);
    }
    
    public boolean hasBody()
    {
        return hasField(Z7Base.CALENDAR_BODY);
    }
    
  
    public Result setReminderMinutes(Integer minutes)
    {
        // Zero is stored as given, but hasReminderMinutes treats it as no reminder.
        setField(Z7Base.CALENDAR_REMINDER_MINUTES, minutes);
        return Result.OK;
    }
    
    public Integer getReminderMinutes()
    {
        Integer result = null;
        result = (Integer)getField(Z7Base.CALENDAR_REMINDER_MINUTES);
        return result;
    }
    
    public Result setLastModified(java.util.Date modified)
    {
        setField(Z7Base.CALENDAR_LAST_MODIFIED, modified);
        return Result.OK;
    }

    public java.util.Date getLastModified()
    {
        return getDate(Z7Base.CALENDAR_LAST_MODIFIED);
    }

    public Result setPrivate(boolean a)
    {
        setField(Z7Base.CALENDAR_PRIVATE, new Boolean(a));
        return Result.OK;
    }

    public boolean isPrivate()
    {
        return getBoolean(Z7Base.CALENDAR_PRIVATE, false);
    }

    public Result addExceptionDate(java.util.Date dt)
    {
        // Insertion keeps the list ascending by millisecond time, which relies on every earlier
        // date having come through this method. With [10:00, 12:00] stored, adding 11:00 passes
        // index 0 (diff negative) and is inserted at index 1. Adding 12:00 finds a diff of 0 and
        // changes nothing.
        List choices = getList(Z7Base.CALENDAR_EXCEPTIONS);
        if (choices != null)
        {
            boolean inserted = false;
            for (int i = 0; i < choices.size(); i++)
            {
                long diff = ((java.util.Date) choices.get(i)).getTime() - dt.getTime();
                if (diff == 0)
                {
                    // if the exception already exists, do not add it again, just break.
                    inserted = true;
                    break;
                }
                if (diff > 0)
                {
                    choices.add(i, dt);
                    inserted = true;
                    break;
                }
            }
            // later than every stored exception: append at the end
            if (!inserted)
                choices.add(dt);
        }
        else
        {
            choices = new ArrayList();
            setField(Z7Base.CALENDAR_EXCEPTIONS, choices);
            choices.add(dt);
        }
        return Result.OK;
    }

    public int getExceptionCount()
    {
    	List choices = getList(Z7Base.CALENDAR_EXCEPTIONS);
    	return choices == null ? 0 : choices.size();
    }

    public java.util.Date getExceptionDate(int index)
    {
    	List choices = getList(Z7Base.CALENDAR_EXCEPTIONS);
    	return choices == null ? null : (java.util.Date) choices.get(index);
    }
    
    public boolean hasExceptions()
    {
        return hasField(Z7Base.CALENDAR_EXCEPTIONS);
    }

    public Result addDeletedDate(java.util.Date dt)
    {
        // Dates are appended in call order, with no sorting and no duplicate check.
        List dates = getList(Z7Base.CALENDAR_DELETED_DATES);
        if (dates == null)
        {
            dates = new ArrayList();
            setField(Z7Base.CALENDAR_DELETED_DATES, dates);
            dates.add(dt);
        }
        else
        {
            dates.add(dt);
        }
        return Result.OK;
    }

    public int getDeletedCount()
    {
        List dates = getList(Z7Base.CALENDAR_DELETED_DATES);
        return dates == null ? 0 : dates.size();
    }

    public java.util.Date getDeletedDate(int index)
    {
        List dates = getList(Z7Base.CALENDAR_DELETED_DATES);
        return dates == null ? null : (Date)dates.get(index);
    }
    
    public boolean containsDeletedDate(java.util.Date d)
    {
    	boolean retVal = false;
    	// Precondition: hasDeletedDates is true, because the list's size is read directly. Dates
    	// match on equal millisecond values.
    	long siTime = d.getTime();
    	ArrayList deletedDates = (ArrayList) getList(Z7Base.CALENDAR_DELETED_DATES);
    	int size  = deletedDates.size();
    	for(int i = 0; i < size; i++) {
    		Date cmp = (Date) deletedDates.get(i);
    		if(siTime == cmp.getTime()) {
    			retVal = true;
    			break;
    		}
    	}
    	
    	return retVal;
    }

    public boolean hasDeletedDates()
    {
        return hasField(Z7Base.CALENDAR_DELETED_DATES);
    }

    public ArrayList getDeletedDates()
    {
    	return (ArrayList) getList(Z7Base.CALENDAR_DELETED_DATES);
    }
    
    public Result setTimezone(SyncPreferences tz)
    {
        setField(Z7Base.CALENDAR_TIMEZONE, tz);
        return Result.OK;
    }
    
    public SyncPreferences getTimezone()
    {
        // Builds a new SyncPreferences from the stored entry on every call; check hasTimezone
        // first to know whether one was set.
        return new SyncPreferences(getFeedEntry(Z7Base.CALENDAR_TIMEZONE));
    }

    public boolean hasTimezone()
    {
        return hasField(Z7Base.CALENDAR_TIMEZONE);
    }

    /** Stores the 12-value time zone rules (as buildTimezoneRules makes them). */
    public Result setTimezone(ShortRecord rules)
    {
        setField(Z7Base.CALENDAR_TIMEZONE, rules);
        return Result.OK;
    }

    /** The time zone rules stored by setTimezone(ShortRecord); null when none is set. */
    public ShortRecord getTimezoneRules()
    {
        Object tz = getField(Z7Base.CALENDAR_TIMEZONE);
        // Both setTimezone overloads write the same field, so the last one called wins. When a
        // SyncPreferences was stored, this returns null.
        return tz instanceof ShortRecord ? (ShortRecord) tz : null;
    }

    public Result clearChildren()
    {
    	// Like clearAttendees, this leaves an empty list in place, so hasChildren stays true.
    	List kids = getList(Z7Base.CALENDAR_CHILDREN);
    	if (kids == null)
    	{
    		kids = new ArrayList();
            setField(Z7Base.CALENDAR_CHILDREN, kids);
    	}
    	else
    		kids.clear();
    	return Result.OK;
    }
        
    public Result addChild(CalendarItem item)
    {
    	List kids = getList(Z7Base.CALENDAR_CHILDREN);
    	if (kids == null)
    	{
    		kids = new ArrayList();
            setField(Z7Base.CALENDAR_CHILDREN, kids);
    	}
   
    	// Children are appended with no duplicate or order check.
    	kids.add(item); // we assume youre adding a correct item
    	
        return Result.OK;
    }

    public Result removeChild(CalendarItem item)
    {
        return Result.OK;
    }

    public CalendarItem getChild(int index)
    {
    	List kids = getList(Z7Base.CALENDAR_CHILDREN);
    	// The stored element is wrapped in a new CalendarItem. An index outside the list throws
    	// IndexOutOfBoundsException.
    	FeedEntry child = kids == null ? null : (FeedEntry) kids.get(index);
    	if(child == null) {
    		return null;
    	} else {
    		return new CalendarItem(child);
    	}
    }
    
    public int indexOfChildStart(java.util.Date d) {
    	// Looks children up by their sync time, not their start time, comparing milliseconds.
    	// Returns the first matching index, or -1 when there is no list or no match. Each child
    	// checked before a match must have a sync time, because getSyncTime().getTime() is called
    	// on it.
    	long siTime = d.getTime();
    	ArrayList cList =  (ArrayList) getList(Z7Base.CALENDAR_CHILDREN);
    	if(cList != null) {
	    	int size = cList.size();
	    	for(int i = 0; i < size; i++) {
	    		FeedEntry child = (FeedEntry)cList.get(i);
	    		CalendarItem ci = new CalendarItem(child);
	    		long ciTime = ci.getSyncTime().getTime();
	    		if(siTime == ciTime) {
	    			return i;
	    		}
	    	}
    	} else {
    		return -1;
    	}
    	
    	return -1;
    }
    
    public ArrayList getChildList() {
    	return (ArrayList) getList(Z7Base.CALENDAR_CHILDREN); 
    }
    
    public Result removeChildAt(java.util.Date d) {
    	Result res;
    	List cList =  getList(Z7Base.CALENDAR_CHILDREN);
    
    	if(cList != null) {
    		// The index comes from indexOfChildStart on the same list, so the first child whose
    		// sync time equals d is removed; otherwise NOT_FOUND is returned.
    		int index = indexOfChildStart(d);
    		if(index >= 0) {
    			// remove(int) removes by position, so later children shift down by one.
    			cList.remove(index);
    			res = Result.OK;
    		} else {
    			res = Result.NOT_FOUND;
    		}
    	} else {
    		res = Result.NOT_FOUND;
    	}
    	
    	return res;
    }

    public boolean hasChildren()
    {
        return hasField(Z7Base.CALENDAR_CHILDREN);
    }

    public void resetChildren()
    {
        // Removes the field entirely, so hasChildren becomes false, unlike clearChildren, which
        // keeps an empty list.
        remove(Z7Base.CALENDAR_CHILDREN);
    }

    public Result setCategory(ShortRecord rec)
    {
        setField(Z7Base.CALENDAR_CATEGORY, rec);
        return Result.OK;
    }

    public ShortRecord getCategory()
    {
        return (ShortRecord) getField(Z7Base.CALENDAR_CATEGORY);
    }

    public boolean hasCategory()
    {
        return hasField(Z7Base.CALENDAR_CATEGORY);
    }

    public boolean hasUid()
    {
        return hasField(Z7Base.CALENDAR_UID);
    }
    
    public String getUid()
    {
    	return getString(Z7Base.CALENDAR_UID);
    }

    /** The global meeting id (stored under CALENDAR_UID) as bytes. */
    public byte[] getMeetingId()
    {
        Object id = getField(Z7Base.CALENDAR_UID);
        // A String value is turned into bytes with the platform default charset. A byte array is
        // returned as stored, and an unset id gives null.
        return id instanceof String ? ((String) id).getBytes() : (byte[]) id;
    }

    public Result setMeetingId(byte[] id)
    {
        setField(Z7Base.CALENDAR_UID, id);
        return Result.OK;
    }

    public Result setDescription(String description)
    {
        setField(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION, description);
        return Result.OK;
    }

    public String getDescription()
    {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION);
    }

    public boolean hasColor()
    {
        return hasField(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }

    public String getColor()
    {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }

    /** Keeps the recurrence dates (rdate) ascending with no duplicate millisecond values. */
    public Result addRecurrenceDate(Date dt)
    {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
        if (dates == null)
        {
            dates = new ArrayList();
            setField(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES, dates);
        }
        int i = 0;
        // Finds the first stored date not earlier than dt and inserts dt there unless that date is
        // equal. With [1000, 3000] ms stored, 2000 stops at index 1 and is inserted there, while
        // 3000 stops at index 1 and is skipped.
        while (i < dates.size() && ((Date) dates.get(i)).getTime() < dt.getTime())
            i++;
        if (i == dates.size() || ((Date) dates.get(i)).getTime() != dt.getTime())
            dates.add(i, dt);
        return Result.OK;
    }

    public int getRecurrenceDateCount()
    {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
        return dates == null ? 0 : dates.size();
    }

    public Date getRecurrenceDate(int index)
    {
        // Precondition: hasRecurrenceDates is true, because the list is used without a null check.
        return (Date) getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES).get(index);
    }

    public boolean hasRecurrenceDates()
    {
        return hasField(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    }

    public boolean hasReminderSet()
    {
        return hasField(Z7Base.CALENDAR_REMINDER_SET);
    }

    /** Any meeting status other than 0 counts as a meeting; a missing status does not. */
    public boolean isMeeting()
    {
        return hasMeetingStatus() && getMeetingStatus() != 0;
    }

    /** True when a recurrence rule is stored. */
    public boolean isRecurring()
    {
        return hasField(Z7Base.CALENDAR_RECURRENCE);
    }

    /** The repeating flag: set when the event has a rule or recurrence dates. */
    public Result setRepeating(boolean repeating)
    {
        // Nothing in this class sets this flag when a rule or date is added, so callers must keep
        // it in step.
        setField(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING, Boolean.valueOf(repeating));
        return Result.OK;
    }
    
    public Result setSyncTime(java.util.Date t)
    {
        setField(Z7Base.CALENDAR_SYNC_TIME, t);
        return Result.OK;
    }
    
    public java.util.Date getSyncTime()
    {
        return getDate(Z7Base.CALENDAR_SYNC_TIME);
    }

    public boolean hasSyncTime()
    {
        return hasField(Z7Base.CALENDAR_SYNC_TIME);
    }
    
    public Result copyFrom(SyncItemData src)
    {
    	Result res;
    	// A null source does nothing and returns OK. Any other source must be a CalendarItem, or
    	// the cast throws ClassCastException.
    	if(src == null) {
    		res = Result.OK;
    	} else {
	        CalendarItem other = (CalendarItem)src;
	        int size = other.getFieldCount();
	        for (int i = 0; i < size; i++)
	        {
	            Object child = other.getAt(i);
	            // Null values are skipped, so they never clear a field already set on this item.
	            if (child != null)
	            {
	                int childId = other.getKeyAt(i);
	                // Child items are handed to addChild one by one instead of being stored as a list.
	                if(childId == Z7Base.CALENDAR_CHILDREN) {
	                	List entryList = (List)child;
	                	int entryListSize = entryList.size();
	                	for(int entryIndex = 0; entryIndex < entryListSize; entryIndex++) {
	                		// Each child entry must be a CalendarItem. Children are appended to
	                		// this item's existing list rather than replacing it.
	                		CalendarItem entry = (CalendarItem) entryList.get(entryIndex);
	                		if(entry != null) {
	                			this.addChild(entry);
	                		}
	                	}
	                } else {
	                	// Other fields, lists included, are handed to setField whole and overwrite
	                	// any value stored under the same id.
	                	this.setField(childId, child);
	                }
	            }
	        }
	        res = Result.OK;
        }
        return res;
    	
    }

    public void appendTo(StringBuffer buf) 
    {
    	LogFormatter.appendMessage(this, buf);
    };
}
