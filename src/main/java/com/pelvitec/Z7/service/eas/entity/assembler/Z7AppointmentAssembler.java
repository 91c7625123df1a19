/*
 * Converts calendar appointments in both directions between EAS protocol event objects and
 * Z7Appointment. buildAppoitment and buildEasEvent handle whole events, and each starts from a
 * base field copy (buildBaseAppointment or buildBaseEvent) that the exception assembler also
 * reuses for single occurrences. Participants and exceptions are converted after the base fields,
 * item by item, with the per-item work delegated to the participant and exception assemblers.
 * Numeric codes for sensitivity and meeting status are translated by small switch tables.
 */
package com.pelvitec.Z7.service.eas.entity.assembler;

import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.eas.protocol.entity.calendar.BaseCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarException;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.ShortRecord;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class Z7AppointmentAssembler
{

    /**
     * Copies the base fields first, then the UID as bytes in the platform default charset, then
     * the user time zone in Z7 form, then participants and finally exceptions. A null UID or time
     * zone leaves the appointment's existing value untouched.
     */
    public static void buildAppoitment(EasCalendarEvent calEvent, Z7Appointment appt)
    {
        buildBaseAppointment(calEvent, appt);
        String uid =calEvent.getUid();
        if (uid != null)
        {
            appt.setGlobalMeetingId(uid.getBytes());
        }

        TimeZone uTz = calEvent.getUserTimeZone();
        if (uTz != null)
        {
            appt.setTimeZone(Z7ClientCalendarSyncDataStore.timeZoneToZ7TimeZone(uTz));
        }
        buildZ7Participants(calEvent, appt);
        buildZ7Exceptions(calEvent, appt);
    }

    public static void buildBaseAppointment(BaseCalendarEvent calEvent, Z7Appointment appt)
    {
        Integer ae = calEvent.getAllDayEvent();
        if (ae != null)
        {
            // Only the value 1 marks an all-day event; 0 or any other number stores false.
            appt.setAllDay( ae.equals(Integer.valueOf(1)));
        }
        Integer bs = calEvent.getBusyStatus();
        if (bs != null)
        {
            appt.setBusyType(bs);
        }
        Long ts = calEvent.getDtStamp();
        if (ts != null)
        {
            appt.setDateTimeStamp(new Date(ts.longValue()));
        }
        // Description, location and subject are copied even when null, unlike the other fields,
        // which keep the appointment's value when absent.
        appt.setDescription(calEvent.getDescription());
        ts = calEvent.getEndTime();
        if (ts != null)
        {
            appt.setEndTime(new Date(ts.longValue()));
        }

        appt.setLocation(calEvent.getLocation());
        String rec = calEvent.getRecurrence();
        if (rec != null)
        {
            // A present recurrence string is parsed into a rule and also flags the appointment as
            // recurring; a reminder likewise sets both the minutes and the reminder flag.
            appt.setRecurrenceRule(Z7ClientCalendarSyncDataStore.parseRule(rec));
            appt.setRecurring(true);
        }
        Integer rm = calEvent.getReminder();
        if (rm!= null)
        {
            appt.setReminderMinutes(rm);
            appt.setReminder(true);
        }
        ts = calEvent.getStartTime();
        if (ts != null)
        {
            appt.setStartTime(new Date(ts.longValue()));
        }

        appt.setSummary(calEvent.getSubject());
        Integer sens = calEvent.getSensitivity();
        // type used when the event carries no sensitivity
        Integer type = 1;
        if (sens != null)
        {
            // A missing sensitivity yields type 1, but an unrecognised one goes through
            // sensitivityToType and yields 3; for example, sensitivity 0 gives type 3.
            type = sensitivityToType(sens);
        }
        appt.setType(type);
    }

    /**
     * Maps meeting status 0 to 0, 1 to 1 and 2 to 5; any other value keeps the initial 0. The
     * switch unboxes its argument, so callers must pass a non-null value, as buildBaseEvent does.
     */
    private static Integer z7toEasEvent(Integer meetingStatus)
    {
        Integer status = 0;
        switch (meetingStatus)
        {
            case 0:
            {
                status = 0;
                break;
            }
            case 1:
            {
                status = 1;
                break;
            }
            case 2:
            {
                status = 5;
                break;
            }
        }
        return status;
    }

    /**
     * Fills an EAS event from an appointment, using accountEmail to decide whether the account is
     * the organizer. The base copy must run first, because the start time it sets is used to
     * choose the time zone rules.
     */
    public static void buildEasEvent(Z7Appointment source, EasCalendarEvent target, String accountEmail)
    {
        buildBaseEvent(source, target);
        byte[] guid = source.getGlobalMeetingId();
        if( guid != null)
        {
            target.setUid(new String(guid));
        }
        ShortRecord z7tz = source.getTimeZone();
        if (z7tz != null)
        {
            Long time = target.getStartTime();
            if (time != null)
            {
                // The zone is resolved for the event's start date; without a start time only the
                // standard zone is used.
                target.setUserTimeZone(z7tz.getTimeZone(new Date(time.longValue())));
            }
            else
            {
                target.setUserTimeZone(z7tz.getStandardTimeZone());
            }
        }
        target.setDuration(source.getDuration());

        // Every branch below sets the meeting status, so the value buildBaseEvent derived from the
        // appointment's own status is always replaced. An organizer matching the account gives 1
        // with attendees or 0 without, any other organizer gives 3, and no organizer gives 0.
        Z7MeetingParticipant org = source.getOrganizer();
        if (org != null)
        {
            // the account owns the event only when the organizer address matches it
            boolean isOrg = false;
            String orgEmail = org.getEmailAddress();
            if (orgEmail != null && orgEmail.equalsIgnoreCase(accountEmail))
            {
                isOrg = true;
            }
            if (isOrg)
            {
                boolean isMtg = source.getNumberOfAttendees() > 0 ? true : false;
                target.setMeetingStatus(isMtg ? 1 : 0);
            }
            else
            {
                target.setMeetingStatus(3);
            }
        }
        else
        {
            target.setMeetingStatus(0);
        }
        buildEasAttendees(source, target);
        if (source.getExceptionsList() != null)
        {
            buildEasExceptions(source, target);
        }
        if (source.getDeletedExceptionsList() != null)
        {
            Iterator<?> it = source.getDeletedExceptionsList().iterator();
            while (it.hasNext())
            {
                // Each deleted occurrence becomes an exception holding only its start time in
                // milliseconds and the deleted flag 1. List elements must be Date or the cast
                // fails, and null entries are skipped.
                Date edate = (Date)it.next();
                if (edate != null)
                {
                    EasCalendarException ex = target.createException();
                    ex.setExceptionStartTime(edate.getTime());
                    ex.setDeleted(1);
                }
            }
        }
    }

    /**
     * Copies the fields shared by whole events and exceptions, which is why the target is the base
     * type. All-day is always written as 1 or 0, while the other fields are written only when
     * present.
     */
    public static void buildBaseEvent(Z7Appointment source, BaseCalendarEvent target)
    {
        target.setAllDayEvent(source.isAllDay() ? Integer.valueOf(1) : Integer.valueOf(0));
        Integer status = source.getBusyType();
        if (status != null)
        {
            target.setBusyStatus(status);
        }
        Date dtStamp = source.getDateTimeStamp();
        if (dtStamp != null)
        {
            target.setDtStamp(dtStamp.getTime());
        }
        String desc =source.getDescription();
        if (desc != null)
        {
            target.setDescription(desc);
        }
        Date endTime = source.getEndTime();
        if (endTime != null)
        {
            target.setEndTime(endTime.getTime());
        }
        String loc = source.getLocation();
        if (loc != null)
        {
            target.setLocation(loc);
        }
        if (source.isRecurring())
        {
            // Recurrence and reminder are written according to the appointment's flags, not
            // according to whether the rule or the minutes are null.
            target.setRecurrence(Z7ClientCalendarSyncDataStore.formatRule(source.getRecurrenceRule()));
        }
        if (source.isReminderSet())
        {
            target.setReminder(source.getReminderMinutes());
        }
        Date startTime = source.getStartTime();
        if (startTime != null)
        {
            target.setStartTime(startTime.getTime());
        }
        target.setSubject(source.getSummary());
        Integer ratype = source.getType();
        if (ratype != null)
        {
            // For example, type 2 becomes sensitivity 3.
            target.setSensitivity(typeToSensitivity(ratype));
        }

        Integer mtgStatus = source.getMeetingStatus();
        if (mtgStatus != null)
        {
            target.setMeetingStatus(z7toEasEvent(mtgStatus));
        }
    }

    private static void buildEasExceptions(Z7Appointment source, EasCalendarEvent target)
    {
        Iterator<?> exceptions = source.getExceptionsList().iterator();
        while (exceptions.hasNext())
        {
            // Each list element must be an FeedEntry, or the cast fails.
            Z7Appointment exception = new Z7Appointment((FeedEntry) exceptions.next());
            // Each stored exception is rebuilt as a Z7Appointment and then converted into an
            // exception obtained from the target.
            EasCalendarException easException = target.createException();
            Z7ExceptionAssembler.buildEasException(exception, easException);
        }
    }

    private static void buildEasAttendees(Z7Appointment source, EasCalendarEvent target)
    {
        // Every attendee is tagged with the attendee relationship; the organizer is carried only
        // through the separate name and email fields.
        for (int i = 0; i < source.getNumberOfAttendees(); i++)
        {
            Z7MeetingParticipant attendee = source.getAttendee(i);
            EasAttendee easAttendee = new EasAttendee();
            Z7MeetingParticipantAssembler.buildEasAttendee(attendee, easAttendee);
            easAttendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ATTENDEE);
            target.addAttendee(easAttendee);

        }
        Z7MeetingParticipant organizer = source.getOrganizer();
        if (organizer != null)
        {
            target.setOrganizerName(organizer.getDisplayName());
            target.setOrganizerEmail(organizer.getEmailAddress());
        }
    }

    /**
     * Inverse of sensitivityToType for types 1 and 2: type 1 gives 2, type 2 gives 3, and anything
     * else gives 0. Type 3 therefore round-trips through sensitivity 0 back to 3.
     */
    public static Integer typeToSensitivity(Integer type)
    {
        Integer sens;
        switch(type)
        {
            case 1:
            {
                sens = 2;
                break;
            }
            case 2:
            {
                sens = 3;
                break;
            }
            default:
            {
                sens = 0;
                break;
            }
        }
        return sens;
    }

    public static void buildZ7Exceptions(EasCalendarEvent calEvent, Z7Appointment appt)
    {
        Iterable<EasCalendarException> exceptions = calEvent.getExceptions();
        if( exceptions != null)
        {
            Iterator<EasCalendarException> iterator = exceptions.iterator();
            while (iterator.hasNext())
            {
                EasCalendarException ex = iterator.next();
                Z7Appointment z7ex = new Z7Appointment();

                // Every exception is fully converted first, even a deleted one, because only the
                // converted copy holds the recurrence id.
                Z7ExceptionAssembler.buildZ7Exception(ex, z7ex);

                Integer isDeleted = ex.getDeleted();
                // A deleted flag of 1 records just the occurrence date as deleted; any other
                // value, or no flag, keeps the whole exception.
                if (isDeleted != null && isDeleted.intValue() == 1)
                {
                    appt.addDeletedOccurrence(z7ex.getRecurrenceId());
                }
                else
                {
                    appt.addException(z7ex);
                }
            }
        }
   }

    public static void buildZ7Participants(EasCalendarEvent calEvent, Z7Appointment appt)
    {
        // The organizer is added ahead of the listed attendees.
        addOrganizerToAttendees(appt, calEvent.getOrganizerName(), calEvent.getOrganizerEmail());
        Iterable<EasAttendee> attendees = calEvent.getAttendees();
        if ( attendees != null)
        {
            Iterator<EasAttendee> iterator = attendees.iterator();
            while (iterator.hasNext())
            {
                EasAttendee a = iterator.next();
                Z7MeetingParticipant par = new Z7MeetingParticipant();
                Z7MeetingParticipantAssembler.buildParticipant(a, par);
                appt.addAttendee(par);
            }
        }
    }

    private static void addOrganizerToAttendees(Z7Appointment z7appt,
            String organizerName, String organizerEmail)
    {
        // An organizer is created when either the name or the email is present, and the missing
        // one becomes an empty string. The same object is stored as the organizer and added as an
        // attendee with role 0.
        if (organizerName != null ||
                organizerEmail != null) {
            Z7MeetingParticipant meetingParticipant =
                new Z7MeetingParticipant();

            meetingParticipant.setDisplayName(organizerName == null ? "" :
                organizerName);
            meetingParticipant.setEmailAddress(organizerEmail == null ? "" :
                organizerEmail);
            meetingParticipant.setRole(0);
            
            z7appt.setOrganizer(meetingParticipant);
            z7appt.addAttendee(meetingParticipant);
        }
    }
    
    /**
     * Maps sensitivity 2 to type 1 and 3 to type 2; every other value, including 0 and 1, gives
     * type 3.
     */
    public static Integer sensitivityToType(Integer sens)
    {
        Integer type;
        switch(sens)
        {
            case 2:
            {
                type = 1;
                break;
            }
            case 3:
            {
                type = 2;
                break;
            }
            default:
            {
                type = 3;
                break;
            }
        }
        return type;
    }

}
