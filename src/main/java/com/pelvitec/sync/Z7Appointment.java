/*
 * Models a calendar appointment as a keyed record. Each property is read and written through the
 * inherited put, get and containsKey calls with a key constant, so all accessors share one store,
 * and each has-method reports whether that key is present. Scalar properties follow a set, get and
 * has pattern. Categories, attendees, recurrence dates, deleted occurrences and exceptions are
 * lists that are created and stored on first add or clear. Attendee and exception entries are cast
 * to IntArrayMap and wrapped in a new Z7MeetingParticipant or Z7Appointment on each read.
 * applyUpdates merges another appointment's non-null entries into this one, and the integer
 * constants at the top name setting slots and sync modes.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7AppointmentConstants;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.redact.LogFormatter;
import com.pelvitec.redact.MaskType;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Takes its key-value storage from SyncItemData. Every setter here writes one key and returns
 * Result.Z7_OK, except setDuration, which depends on the start time already being stored.
 */
public class Z7Appointment extends SyncItemData implements Z7AppointmentConstants {

    // Default setting constants

    public static final int Z7_APPT_SETTING_CONTEXT            =    0;
    public static final int Z7_APPT_SETTING_MAX_AGE            = 1;
    public static final int Z7_APPT_SETTING_TRUNCATION_LIMIT   = 2;

    
    public static final int Z7_CALENDAR_SETTING_SYNC_WINDOW_END                        =  3;
    public static final int Z7_CALENDAR_SETTING_SYNC_RECURRENCE_EXCEPTIONS             =  4;

    public static final int Z7_CALENDAR_SETTING_SYNC_FOLDER                            =  5;

    public static final int Z7_CALENDAR_SETTING_SYNC_MODE                              =  6;
    public static final int Z7_CALENDAR_CLIENT_FOLDER_SYNC_CAPABILITY_ENABLED          =  7;
    public static final int Z7_CALENDAR_SETTING_CONNECTOR_SUPPORTED_EXTRA_FEATURES     =  8;
    public static final int Z7_CALENDAR_SETTING_CLIENT_SUPPORTED_EXTRA_FEATURES        =  9;    
    public static final int Z7_CALENDAR_SETTING_ACCOUNT_AWARED_EXTRA_FEATURES          =  10;

    public static final String Z7_CALENDAR_EXTRA_FEATURE_FOLDERS                       =  "folders";
    
    /**
     * The sync mode values 0 to 3 reuse numbers already taken by the setting indices above, so a
     * mode and a setting index can't be told apart by number alone.
     */
    public static final int Z7_CALENDAR_SYNC_MODE_PRIMARY_ONLY                         =  0;
    public static final int Z7_CALENDAR_SYNC_MODE_PRIMARY_PLUS_SELECTED_CALENDARS      =  1;
    public static final int Z7_CALENDAR_SYNC_MODE_FULL                                 =  2;
    public static final int Z7_CALENDAR_SYNC_MODE_SELECTED_CALENDARS                   =  3;
    
    public Z7Appointment() {
        super();
    }
    
    /**
     * Builds an appointment over existing map data; getException and getExceptionIndex use this
     * constructor to view each stored exception entry as an appointment.
     */
    public Z7Appointment(IntArrayMap data) {
        super(data);
    }
   

    public boolean isDuplicate(Z7Appointment appt) {
        return false;
    }
    
    public int compare(Object appt) {
        return 0;
    }
    
    /**
     * Equality is defined only by compare returning 0, so equals changes whenever compare does.
     */
    public boolean equals(Object appt) {
        int compareResult = compare(appt);
        return (compareResult == 0);
    }
    
    public Result setNativeId(Integer nativeId) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID, nativeId);
        return Result.Z7_OK;
    }
    
    /**
     * Boxes the primitive and delegates, so both overloads store an Integer under the same
     * native-id key.
     */
    public Result setNativeId(int nativeId) {
        return setNativeId(new Integer(nativeId));
    }
    
    public Integer getNativeId() {
        return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID);
    }
    
    public Integer removeNativeId() {
        return (Integer) remove(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID);
    }
    
    public boolean hasNativeId() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID);
    }
    
    public Result setSummary(String summary) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY, summary);
        return Result.Z7_OK;
    }
    
    public String getSummary() {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY);
    }
    
    /**
     * Passes the summary through LogFormatter.mask with the SUBJECT mask type, so log output gets
     * the masked form; use getSummary when the real text is needed.
     */
    public String getPrintableSummary() {
        return LogFormatter.mask(getSummary(), MaskType.SUBJECT);
    }
    
    public boolean hasSummary() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY);
    }
    
    public Result setDescription(String description) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION, description);
        return Result.Z7_OK;
    }
    
    public String getDescription() {
       return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION);
    }
    
    public boolean hasDescription() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION);
    }
    
    public Result setDescriptionInfo(Z7PartialSyncDataInfo info) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION_INFO, info);
        return Result.Z7_OK;
    }
    
    /**
     * Builds a new wrapper on every call, even when no info was stored, passing whatever get
     * returns for the key. The stored value is cast to IntArrayMap, so whatever setDescriptionInfo
     * stored must be one.
     */
    public Z7PartialSyncDataInfo getDescriptionInfo() {
        return new Z7PartialSyncDataInfo((IntArrayMap) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION_INFO));
    }
    
    public boolean hasDescriptionInfo() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION_INFO);
    }
    
    public Result setLocation(String location) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION, location);
        return Result.Z7_OK;
    }
    
    public String getLocation() {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION);
    }
    
    public boolean hasLocation() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION);
    }
    
    /**
     * Changing the start time does not move a stored end time, so the duration that getDuration
     * derives from the two changes with it.
     */
    public Result setStartTime(Date startTime) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_START_TIME, startTime);
        return Result.Z7_OK;
    }
    
    public Date getStartTime() {
        return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_START_TIME);
    }
    
    public boolean hasStartTime() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_START_TIME);
    }
    
    public Result setEndTime(Date endTime) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_END_TIME, endTime);
        return Result.Z7_OK;
    }
    
    public Date getEndTime() {
        return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_END_TIME);
    }
    
    public boolean hasEndTime() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_END_TIME);
    }
    
    /**
     * Derives the end time from the stored start time plus the given minutes and stores it. If no
     * start time is set, nothing is written and Z7_E_INVALID_STATE is returned, so call
     * setStartTime first.
     */
    public Result setDuration(int durationMinutes) {
        
        Result result = Result.Z7_E_INVALID_STATE;
        
        Date startTime = getStartTime();
        if (startTime != null) {
            // The 60L literal forces long arithmetic, so large minute counts don't overflow int.
            // For example, 90 minutes adds 90 * 60 * 1000 = 5,400,000 ms to the start. A negative
            // count yields an end before the start, which getDuration reports as 0.
            long endTimeMillisecs = startTime.getTime() + (durationMinutes * 60L * 1000L);
            Date endTime = new Date(endTimeMillisecs);
            result = setEndTime(endTime);
        }
        
        return result;
    }
    
    /**
     * Returns whole minutes between start and end, or 0 when either time is missing.
     */
    public int getDuration() {
        int duration = 0;
        long durationMinutes;
        
        Date startTime = getStartTime();
        Date endTime = getEndTime();
        
        // return 0 as default behavior.
        
        if (startTime != null && endTime != null) {
 
            // Integer division truncates, so a gap of 5,430,000 ms is 90.5 minutes and yields 90.
            durationMinutes = (endTime.getTime() - startTime.getTime()) / (60*1000);
            
            // sanity check
            if (durationMinutes < 0) durationMinutes = 0;
            
            // By this point a negative gap has been clamped to 0. The cast to int holds for gaps
            // up to Integer.MAX_VALUE minutes, which is roughly 4,000 years.
            duration = (int) durationMinutes;
        }
        
        return duration;
    }
    
    /**
     * True only when both keys are present; the order of the two times is not checked, so
     * getDuration can still return 0.
     */
    public boolean hasDuration() {
        return (hasStartTime() && hasEndTime());
    }
    
    public Result setPriority(int priority) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PRIORITY, new Integer(priority));
        return Result.Z7_OK;
    }
    
    /**
     * Falls back to 0 when no priority is stored, so use hasPriority to tell an unset priority
     * from an explicit 0.
     */
    public int getPriority() {
        return getInt(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PRIORITY, 0);
    }
    
    public boolean hasPriority() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PRIORITY);
    }
    
    public Result setType(Integer type) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CLASS, type);
        return Result.Z7_OK;
    }
    
    /**
     * Returns the stored value cast to Integer, with no default, unlike getPriority. The same
     * holds for getStatus and getBusyType.
     */
    public Integer getType()
    {
        return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CLASS);
    }
    
    public boolean hasType()
    {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CLASS);
    }
    
    public Result setStatus(Integer status) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_STATUS, status);
        return Result.Z7_OK;
    }
    
    public Integer getStatus() {
        return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_STATUS);
    }
    
    public boolean hasStatus()
    {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_STATUS);
    }
    
    public Result setBusyType(Integer type) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE, type);
        return Result.Z7_OK;
    }
    
    public Integer getBusyType() {
        return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE);
    }
    
    public boolean hasBusyType() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE);
    }
    
    public Result setReminder(boolean isSet) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER, new Boolean(isSet));
        return Result.Z7_OK;
    }
    
    /**
     * Defaults to false when the key is absent; hasReminder tells an explicit false from unset.
     */
    public boolean isReminderSet() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER, false);
    }

    public boolean hasReminder() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER);
    }
    
    public Result setReminderMinutes(int minutes) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES, new Integer(minutes));
        return Result.Z7_OK;
    }
    
    /**
     * Defaults to 0. The minutes are stored under their own key, separate from the reminder flag,
     * so setting one does not set the other.
     */
    public int getReminderMinutes() {
        return getInt(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES, 0);
    }
    
    public boolean hasReminderMinutes() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES);
    }
    
    public Result setAllDay(boolean isAllDay) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ALL_DAY, new Boolean(isAllDay));
        return Result.Z7_OK;
    }
    
    /**
     * Defaults to false when absent, like the other boolean flags in this class.
     */
    public boolean isAllDay() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ALL_DAY, false);
    }
    
    public boolean hasAllDay() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ALL_DAY);
    }
   
    public Result setAnniversary(boolean isAnniversary) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ANNIVERSARY, new Boolean(isAnniversary));
        return Result.Z7_OK;
    }
    
    public boolean isAnniversary() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ANNIVERSARY, false);
    }
    
    public boolean hasAnniversary() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ANNIVERSARY);
    }
    
    /**
     * Leaves the categories key present with an empty list rather than removing it, so
     * hasCategories is true afterwards while getNumberOfCategories returns 0.
     */
    @SuppressWarnings("unchecked")
    public Result clearCategories() {
        List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
        if (categories == null) {
            categories = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES, categories);
        } else {
            categories.clear();
        }
        return Result.Z7_OK;
    }

    @SuppressWarnings("unchecked")
    public Result addCategory(String category) {
        // Creates and stores the list on first use, then appends. Repeated and null categories are
        // accepted as given.
        List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
        if (categories == null) {
            categories = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES, categories);
        }
        categories.add(category);
        return Result.Z7_OK;
    }
    
    @SuppressWarnings("unchecked")
    public int getNumberOfCategories() {
        List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
        return (categories == null) ? 0 : categories.size();
    }
    
    @SuppressWarnings("unchecked")
    public String getCategory(int index) {
        List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
        // Returns null only when no list exists; an index outside 0 to size minus 1 on an existing
        // list throws IndexOutOfBoundsException from List.get.
        return (categories == null) ? null : (String) (categories.get(index));
    }

    public boolean hasCategories() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
    }
    
    public Result setOrganizer(Z7MeetingParticipant organizer) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ORGANIZER, organizer);
        return Result.Z7_OK;
    }
    
    /**
     * Casts the stored value to IntArrayMap and wraps it in a new Z7MeetingParticipant on each
     * call, returning null when get yields null.
     */
    public Z7MeetingParticipant getOrganizer() {
        Z7MeetingParticipant organizer = null;
        IntArrayMap organizerData = (IntArrayMap) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ORGANIZER);
        if (organizerData != null) {
            organizer = new Z7MeetingParticipant(organizerData);
        }
        return organizer;
    }

    public boolean hasOrganizer() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ORGANIZER);
    }

    /**
     * A meeting status of exactly 2 is the only value treated as organizer; an absent status
     * counts as not organizer.
     */
    public boolean isOrganizer() {
        Integer meetingStatus = getMeetingStatus();
        return (meetingStatus != null && meetingStatus.intValue() == 2);
    }

    /**
     * Any stored status other than 0 counts as a meeting, so the organizer value 2 is also a
     * meeting.
     */
    public boolean isMeeting() {
        Integer meetingStatus = getMeetingStatus();
        return (meetingStatus != null && meetingStatus.intValue() != 0);
    }

    
    
    /**
     * Like clearCategories, this leaves an empty attendee list in place, so hasAttendees stays
     * true.
     */
    @SuppressWarnings("unchecked")
    public Result clearAttendees() {
        List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
        if (attendees == null) {
            attendees = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
        } else {
            attendees.clear();
        }
        return Result.Z7_OK;    
    }
    
    @SuppressWarnings("unchecked")
    public Result addAttendee(Z7MeetingParticipant attendee) {
        // On the first add, the list is created and the attendee appended with no duplicate check.
        // Later adds look for an entry whose email matches (per isEqualsByEmail); if one is found,
        // the new data is merged into it via copyAttendeeData and the list size is unchanged.
        List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
        if (attendees == null) {
            attendees = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
        } else {
            Z7MeetingParticipant existedAttendee = getSameEmailAttendee(attendees, attendee);
            if (null != existedAttendee) {
                existedAttendee.copyAttendeeData(attendee);
                return Result.Z7_OK;
            }
        }
        attendees.add(attendee);
        return Result.Z7_OK;
    }

    @SuppressWarnings("unchecked")
    private Z7MeetingParticipant getSameEmailAttendee(List attendees, Z7MeetingParticipant compareWith) {
        Z7MeetingParticipant meetingParticipant;
        for (Iterator i = attendees.iterator(); i.hasNext();) {
            meetingParticipant = (Z7MeetingParticipant) i.next();
            if (meetingParticipant.isEqualsByEmail(compareWith)) {
                return meetingParticipant;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Result updateAttendee(Z7MeetingParticipant attendee) {
        Result res;
      
        List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
        if (null != attendees) {
            
            for(Iterator i = attendees.iterator(); i.hasNext();) {
                IntArrayMap atnd = (IntArrayMap) i.next();
                // Each stored entry is cast to IntArrayMap and wrapped, so applyUpdates works on
                // the wrapper rather than on atnd directly.
                Z7MeetingParticipant participant = new Z7MeetingParticipant(atnd);
            
                // Matching calls equals on the stored entry's email, so each stored attendee
                // scanned must have a non-null email address.
                if (participant.getEmailAddress().equals(attendee.getEmailAddress())) {
            
                    res = participant.applyUpdates(attendee);
                    if (Result.Z7_SUCCEEDED(res)) {
                        // The wrapper's entries are copied back into atnd with putAll only when
                        // applyUpdates succeeded. Either way, the scan stops at the first match
                        // and returns that result.
                        atnd.putAll(participant);
                    }
                    return res;
                }
            }
            attendees.add(attendee);
            res = Result.Z7_OK;
        } else {
            attendees = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
            attendees.add(attendee);
            res = Result.Z7_OK;
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    public int getNumberOfAttendees() {
        List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
        return (attendees == null) ? 0 : attendees.size();
    }
    
    @SuppressWarnings("unchecked")
    public Z7MeetingParticipant getAttendee(int index) {
        List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
        // Each entry is cast to IntArrayMap and returned in a fresh wrapper. The result is null if
        // the list is absent or the entry is null.
        IntArrayMap attendeeData = (attendees == null) ? null : (IntArrayMap) attendees.get(index);
        return (attendeeData != null) ? new Z7MeetingParticipant(attendeeData) : null;
    }
    
    public boolean hasAttendees() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
    }
    
    public Result setAttendeeInfo(Z7PartialSyncListInfo info) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEE_INFO, info);
        return Result.Z7_OK;
    }
    
    /**
     * Unlike getDescriptionInfo, this returns the stored object cast directly instead of wrapping
     * a map.
     */
    public Z7PartialSyncListInfo getAttendeeInfo() {
        return (Z7PartialSyncListInfo) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEE_INFO);
    }
    
    public boolean hasAttendeeInfo() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEE_INFO);
    }
    
    public Result setGlobalMeetingId(byte[] id) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID, id);
        return Result.Z7_OK;
    }
    
    public byte[] getGlobalMeetingId() {
        return getBytes(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID);
    }
    
    public boolean hasGlobalMeetingId() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID);
    }
    
    public Result setMeetingStatus(Integer meetingStatus) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS, meetingStatus);
        return Result.Z7_OK;
    }
    
    public Integer getMeetingStatus() {
        return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS);
    }
    
    public boolean hasMeetingStatus() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS);
    }
    
    public Result setCriticalTime(Date criticalDate) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CRITICAL_TIME, criticalDate);
        return Result.Z7_OK;
    }
    
    public Date getCriticalTime() {
        return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CRITICAL_TIME);
    }
   
    public boolean hasCriticalTime() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CRITICAL_TIME);
    }

    public Result setDateTimeStamp(Date stamp) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP, stamp);
        return Result.Z7_OK;
    }

    public Date getDateTimeStamp() {
        return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP);
    }
    
    public boolean hasDateTimeStamp() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP);
    }

    /**
     * The flag is stored separately from the recurrence rule and date lists; setting it neither
     * creates nor removes them.
     */
    public Result setRecurring(boolean isRecurring) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING, new Boolean(isRecurring));
        return Result.Z7_OK;
    }
    
    public boolean isRecurring() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING, false);
    }
    
    public boolean hasRecurring() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING);
    }

    @SuppressWarnings("unchecked")
    public Result addRecurrenceDate(Date date) {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
        if (dates != null) {
            Date tmpDate;
            long compareResult;
            boolean placed = false;
            
            // insert this date in ascending date order
            for (int i = 0; i < dates.size(); i++) {
                tmpDate = (Date) dates.get(i);
                // The sign of the difference gives the order. For example, with stored times 100
                // and 300 ms, adding 200 gives -100 at i=0 and 100 at i=1, so 200 is inserted at
                // index 1. Adding 300 gives 0 and nothing is added. Adding 500 never finds a later
                // entry and is appended.
                compareResult = tmpDate.getTime() - date.getTime();
                
                if (compareResult == 0) {
                    placed = true;
                    break; // duplicate date
                }
                
                if (compareResult > 0) {
                    // If the existing date appears later than the date provided by the caller,
                    // we'll insert the provided date into the list and break out. Otherwise
                    // (i.e. if, we exit the loop normally) we'll just append the date the end.
                    dates.add(i, date);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                dates.add(date);
            }
        } else {
        	// first date
            dates = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES, dates);
            dates.add(date);
        }
    	return Result.Z7_OK;
    }
    
    @SuppressWarnings("unchecked")
    public int getNumberOfRecurrenceDates() {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
        return (dates == null) ? 0 : dates.size();
    }
    
    @SuppressWarnings("unchecked")
    public Date getRecurrenceDate(int index) {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
        return (dates == null) ? null : (Date) dates.get(index);
    }

    public boolean hasRecurrenceDates() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    }
    
    /**
     * Removes the key rather than emptying the list, so getNumberOfRecurrenceDates reports 0
     * through its null check.
     */
    public void removeRecurrenceDates() {
        remove(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    }
    
    @SuppressWarnings("unchecked")
    public Result addDeletedOccurrence(Date date) {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
        if (dates == null) {
            // first date
            dates = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES, dates);
            dates.add(date);
        } else {
            dates.add(date);
        }
        return Result.Z7_OK;
    }
    
    @SuppressWarnings("unchecked")
    public int getNumberOfDeletedOccurrences() {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
        return (dates == null) ? 0 : dates.size();
    }
    
    @SuppressWarnings("unchecked")
    public Date getDeletedOccurrence(int index) {
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
        return (dates == null) ? null : (Date) dates.get(index);
    }   

    @SuppressWarnings("unchecked")
    public boolean isDeletedOccurrence(Date recurID) {
        boolean found = false;
        long eventTime = recurID.getTime();
        ArrayList<Date> dletedList = (ArrayList<Date>) getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
        int size = dletedList.size();

        for (int i = 0; i < size; i++) {
            if (eventTime == dletedList.get(i).getTime()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean hasDeletedOccurrences() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    }
    
    public void removeDeletedOccurrences() {
        remove(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    }
    @SuppressWarnings("unchecked")
    public ArrayList getDeletedExceptionsList()
    {
        // Returns the stored list cast to ArrayList, or null when none is stored, as the other
        // list accessors also expect.
        return (ArrayList)getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    }
    
    @SuppressWarnings("unchecked")
    public boolean isOccurrenceDeleted(Date date) {
        boolean retValue = false;
        
        List dates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
        if (dates != null) {
            Date tmpDate;
            long compareResult;
            
            for (int i = 0; i < dates.size(); i++) {
                tmpDate = (Date) dates.get(i);
                compareResult = tmpDate.getTime() - date.getTime();
                
                if (compareResult == 0)
                    return true;
                
                if (compareResult > 0)
                    break;
            }
        }
        return retValue;        
    }
    
    public Result setRecurrenceRule(Z7RecurrenceRule recurrence) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE, recurrence);
        return Result.Z7_OK;
    }
    
    public Z7RecurrenceRule getRecurrenceRule() {
        // Builds a new Z7RecurrenceRule from the stored map on every call, even when no rule is
        // stored, so check hasRecurrenceRule first when absence matters.
        return new Z7RecurrenceRule(getIntArrayMap(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE));
    }

    public boolean hasRecurrenceRule() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE);
    }
    
    /**
     * Empties or creates the exceptions list and keeps the key, unlike removeExceptions, which
     * drops it.
     */
    @SuppressWarnings("unchecked")
    public Result clearExceptions() {
        List exceptions = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        if (exceptions == null) {
            exceptions = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS, exceptions);
        } else {
            exceptions.clear();
        }
        return Result.Z7_OK;
    }

    @SuppressWarnings("unchecked")
    public Result addException(Z7Appointment exception) {
        List exceptions = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        if (exceptions == null) {
            exceptions = new ArrayList();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS, exceptions);
        }
        exceptions.add(exception);
        return Result.Z7_OK;
    }
    
    public Result updateException(Z7Appointment exception) {
        return Result.Z7_OK;
    }
    
    @SuppressWarnings("unchecked")
    public int getNumberOfExceptions() {
        List exceptions = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        return (exceptions == null) ? 0 : exceptions.size();
    }
    
    @SuppressWarnings("unchecked")
    public Z7Appointment getException(int index) {
        List exceptions = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        // Exception entries are cast to IntArrayMap and viewed through a new Z7Appointment. The
        // result is null only if the list is absent or the entry is null.
        IntArrayMap exceptionData = (exceptions == null) ? null : (IntArrayMap) exceptions.get(index);
        return (exceptionData == null) ? null : new Z7Appointment(exceptionData);
    }

    @SuppressWarnings("unchecked")
    public int getExceptionIndex(Date recurID) {
        long eventTime = recurID.getTime();
        ArrayList exList = (ArrayList) getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        if (exList != null) {
            int size = exList.size();
            Z7Appointment exApt;
            for (int i = 0; i < size; i++) {
                exApt = new Z7Appointment((IntArrayMap) exList.get(i));
                if (eventTime == exApt.getRecurrenceId().getTime()) {
                    return i;
                }
            }

            return -1;
        }
        return -1;
    }
    
    @SuppressWarnings("unchecked")
    public ArrayList getExceptionsList()
    {
        return (ArrayList)getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    }
    @SuppressWarnings("unchecked")
    public Result deleteException(Date date) {
        List exceptions = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        
        if (exceptions == null)
            return Result.Z7_E_NOT_FOUND;
        
        Z7Appointment psuedoException = new Z7Appointment();
        psuedoException.setRecurrenceId(date);
        
        int index = getExceptionIndex(date);
        
        if (index >= 0) {
            // Removing by index shifts the later exceptions down one place, so indices obtained
            // before this call no longer point at the same entries.
            exceptions.remove(index);
            return Result.Z7_OK;
        }
        
        return Result.Z7_E_NOT_FOUND;
    }
    
    public boolean hasExceptions() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    }
    
    public void removeExceptions() {
        remove(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    }

    public Result setTimeZone(ShortRecord tz) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE, tz);
        return Result.Z7_OK;
    }
    
    public ShortRecord getTimeZone() {
        return (ShortRecord) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE);
    }

    public boolean hasTimeZone() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE);
    }
    
    public boolean hasColor() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }
    
    public String getColor() {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }
    
    /**
     * The recurrence id is the value getExceptionIndex and deleteException match exceptions on,
     * compared to the millisecond.
     */
    public Result setRecurrenceId(Date recurrenceId) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_ID, recurrenceId);
        return Result.Z7_OK;
    }
    
    public Date getRecurrenceId() {
        return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_ID);
    }
    
    public boolean hasRecurrenceId() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_ID);
    }
    
    /**
     * Adding is not supported for appointments; this always returns Z7_E_UNSUPPORTED, as does
     * applyDeletes.
     */
    public Result applyAdds(SyncItemData appointment) {
        return Result.Z7_E_UNSUPPORTED;
    }

    /**
     * Merges another appointment into this one entry by entry. A null argument is a no-op, and the
     * returned result is Z7_OK on every path.
     */
    public Result applyUpdates(SyncItemData data) {
        Result result = Result.Z7_OK;
        if (data == null) {
            return result;
        }
        
        // The argument must be a Z7Appointment, or the cast throws ClassCastException.
        Z7Appointment apptData = (Z7Appointment) data;
        int count = apptData.size();
        for (int i = 0; i < count; ++i) {

            Object newObj = apptData.getAt(i);
            // Null values are skipped, so an update cannot clear a field by sending null.
            if (newObj != null) {

                // Every key other than exceptions, including list keys such as attendees and
                // categories, is overwritten by put with the incoming object, so those lists are
                // replaced rather than merged.
                int nTmpKey = apptData.getKeyAt(i);
                // The incoming exceptions list is not copied over. Each non-null element is passed
                // to updateException instead, and this appointment's own stored list is left in
                // place.
                if (nTmpKey == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS) {
                    // Apply updates to the appropriate exception.
                    @SuppressWarnings("unchecked")
					List<Z7Appointment> newList = (List<Z7Appointment>) newObj;
                    int count2 = newList.size();
                    for (int j = 0; j < count2; ++j) {
                        Z7Appointment newException;
                        newException = newList.get(j);
                        if (newException != null) {
                            updateException(newException);
                        }
                    }
                } else {
                    // Update everything but exceptions.
                    put(nTmpKey, newObj);
                }
            }

        }
        return result;
    }

    public Result applyDeletes(SyncItemData appointment) {
        return Result.Z7_E_UNSUPPORTED;
    }
    
    /**
     * Appends a log-formatted rendering of this item to buf via LogFormatter.appendMessage.
     */
    public void toString(StringBuffer buf) {
        LogFormatter.appendMessage(this, buf);
    }
 
}
