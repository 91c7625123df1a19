package com.pelvitec.Z7.service.eas.convert;

import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.eas.calendar.Attendee;
import com.pelvitec.eas.calendar.AttendeeType;
import com.pelvitec.eas.calendar.CalendarEvent;
import com.pelvitec.eas.calendar.CalendarEventBase;
import com.pelvitec.eas.calendar.EventException;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.SyncKeyInfo;
import com.pelvitec.sync.Z7RecurrenceRule;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Converts between CalendarEvent and CalendarItem, each field into the item's slot of the same
 * name (the slots the calendar store writes into and reads from the calendar provider).
 * encodeCommon and decodeCommon mirror each other, so a slot changed in one must change in the
 * other or round trips break.
 */
public class AppointmentConverter
{

	/**
	 * Encodes a CalendarEvent object into a meeting entry.
	 */
	public static void encodeItem(CalendarEvent _event, CalendarItem _item)
	{
		// Common fields first; uid, timezone, attendees and exceptions exist only on full events,
		// not on exceptions.
		encodeCommon(_event, _item);
		String uid = _event.getUid();
		if (uid != null)
		{
			// The uid travels as the meeting id bytes in the platform default charset; decodeItem reads it
			// back with the same default.
			_item.setMeetingId(uid.getBytes());
		}
		TimeZone tz = _event.getTimeZone();
		if (tz != null)
		{
			_item.setTimezone(ClientCalendarSyncDataStore.buildTimezoneRules(tz));
		}

		// The organizer is added before the attendees, so it is always the first attendee entry
		// when present.
		encodeAttendees(_event, _item);

		// Runs after the attendees are set; encodeRecord copies the parent's organizer and
		// attendees into each exception item.
		encodeSubItems(_event, _item);

	}

	/**
	 * Encodes common fields that occur in appointments and exceptions.
	 */
	public static void encodeCommon(CalendarEventBase _event,
			CalendarItem _item)
	{

		Integer sensitivity = _event.getSensitivity();

		if (sensitivity != null)
		{
			_item.setSensitivity(sensitivity);
		}

		Integer reminder = _event.getReminder();
		if (reminder != null)
		{
			_item.setReminderMinutes(reminder);
			_item.setReminderSet(true);
		}

		Integer duration = _event.getDuration();

		if (duration != null)
		{
			_item.setResponseStatus(duration);
		}

		Long time = _event.getEndTime();
		if (time != null)
		{
			_item.setEndTime(new Date(time.longValue()));
		}

		// Copied even when null, while decodeCommon skips a null location.
		_item.setLocation(_event.getLocation());

		time = _event.getStartTime();
		if (time != null)
		{
			_item.setStartTime(new Date(time.longValue()));
		}

		_item.setSubject(_event.getSubject());

		String description = _event.getDescription();
		if (description != null)
		{
			_item.setDescription(description);
		}

		String rules = _event.getRecurrence();
		Z7RecurrenceRule rule = rules != null ? ClientCalendarSyncDataStore.parseRRule(rules) : null;
		if (rule != null)
		{
			_item.setRecurrence(new SyncKeyInfo(rule));
		}

		Integer allDay = _event.getAllDayEvent();
		if (allDay != null)
		{
			_item.setAllDay(allDay.intValue() == 1);
		}

		Integer meetingStatus = _event.getMeetingStatus();
		if (meetingStatus != null)
		{
			_item.setMeetingStatus(meetingStatus.intValue());
		}

		time = _event.getLastModified();
		if (time != null)
		{
			_item.setLastModified(new Date(time.longValue()));
		}
		Integer response = _event.getResponseRequested();
		// Default busy status is 1 without a response value. mapStatusFromWire maps 2 to 1, 3 to
		// 2, anything else to 3.
		int busyStatus = 1;
		if (response != null)
		{
			busyStatus = mapStatusFromWire(response);
		}
		_item.setBusyStatus(busyStatus);

	}

	/**
	 * Computes E-A-S equivalent mask value from sensitivity
	 */
	private static Integer mapSensitivityToWire(Integer _value)
	{
		// Sensitivity 0 maps to 0, 1 to 1, 2 to 5, any other value to 0. A null argument throws on
		// unboxing, so callers check for null first.
		int wire = 0;

		switch (_value)
		{
			case 0 :
				wire = 0;
				break;
			case 1 :
				wire = 1;
				break;
			case 2 :
				wire = 5;
				break;
			default :
		}

		return Integer.valueOf(wire);
	}

	public static void decodeItem(CalendarItem _item, CalendarEvent _event, String _ownerEmail)
	{
		// Must run first: categories below read the last-modified value it sets, and the meeting
		// status it sets is always overwritten below.
		decodeCommon(_item, _event);

		byte[] uid = _item.getMeetingId();
		if (uid != null)
		{
			_event.setUid(new String(uid));
		}

		ShortRecord category = _item.getCategory();
		Long lastUpdated;
		if (category != null)
		{
			if ((lastUpdated = _event.getLastModified()) != null)
			{
				// Categories are picked for the event's last-modified date, or the default when
				// there is none.
				_event.setCategories(category.getForDate(new Date(lastUpdated.longValue())));
			}
			else
				_event.setCategories(category.getDefault());
		}

		_event.setReminderMinutes(_item.getReminderMinutes());

		SyncKeyInfo org = _item.getOrganizerInfo();

		// Owner as organizer gives 1 with attendees, else 0; another organizer gives 3; no
		// organizer gives 0. Items built by encodeOrganizer also list the organizer as an
		// attendee, so their count is at least 1.
		if (org != null)
		{
			String email = org.getEmail();

			if ((email != null) && email.equalsIgnoreCase(_ownerEmail))
			{
				_event.setMeetingStatus(Integer.valueOf(_item.getAttendeeCount() > 0 ? 1 : 0));
			}
			else
				_event.setMeetingStatus(Integer.valueOf(3));

		}
		else
		{
			_event.setMeetingStatus(Integer.valueOf(0));
		}

		decodeAttendees(_item, _event);

		if (_item.getChildList() != null)
		{
			decodeExceptions(_item, _event);
		}

		// Deleted dates become stub exceptions of type 1, the type encodeSubItems turns into
		// deleted dates; null dates are skipped.
		if (_item.getDeletedDates() != null)
		{
			ArrayList<Date> dates = _item.getDeletedDates();
			EventException ex;

			for (Date date : dates)
			{
				/* Create a stub record, only interested in date & 'deleted' flag */
				if (date != null)
				{
					ex = _event.addException();
					ex.setOriginalDate(Long.valueOf(date.getTime()));
					ex.setExceptionType(Integer.valueOf(1));
				}
			}
		}
	}

	/**
	 *
	 * Decodes fields that occur in both exceptions and appointments
	 *
	 */
	public static void decodeCommon(CalendarItem _item, CalendarEventBase _event)
	{

		Integer sensitivity = _item.getSensitivity();
		if (sensitivity != null)
		{
			_event.setSensitivity(sensitivity);
		}

		if (_item.isReminderSet() && _item.hasReminderMinutes())
		{
			_event.setReminder(_item.getReminderMinutes());
		}

		Integer response = _item.getResponseStatus();
		if (response != null)
		{
			_event.setDuration(response);
		}

		Date time = _item.getEndTime();
		if (time != null)
		{
			_event.setEndTime(Long.valueOf(time.getTime()));
		}

		String location = _item.getLocation();

		if (location != null)
		{
			_event.setLocation(location);
		}

		time = _item.getStartTime();
		if (time != null)
		{
			_event.setStartTime(Long.valueOf(time.getTime()));
		}

		String subject = _item.getSubject();
		if (subject != null)
		{
			_event.setSubject(subject);
		}

		String description = _item.getDescription();
		if (description != null)
		{
			_event.setDescription(description);
		}

		if (_item.getRecurrence() != null)
		{
			_event.setRecurrence(ClientCalendarSyncDataStore.toRRule(new Z7RecurrenceRule(new IntArrayMap(_item.getRecurrence()))));
		}

		if (_item.hasAllDay())
		{
			_event.setAllDayEvent(Integer.valueOf(_item.isAllDay() ? 1 : 0));
		}

		time = _item.getLastModified();
		if (time != null)
		{
			_event.setLastModified(Long.valueOf(time.getTime()));
		}

		response = _item.getBusyStatus();

		if (response != null)
		{
			// Busy 1 maps to 2, 2 to 3, anything else to 0. Encoding response 2 gives busy 1,
			// which decodes back to 2.
			_event.setResponseRequested(mapStatusToWire(response));
		}

		if (_item.hasMeetingStatus())
		{
			// For full events decodeItem replaces this meeting status; it is kept only for
			// exceptions.
			_event.setMeetingStatus(mapSensitivityToWire(Integer.valueOf(_item.getMeetingStatus())));
		}

	}

	/**
	 * Each child entry becomes one exception, added in list order.
	 */
	private static void decodeExceptions(CalendarItem _item,
			CalendarEvent _event)
	{
		ArrayList<FeedEntry> exceptions;
		CalendarItem item;
		EventException ex;

		exceptions = _item.getChildList();

		for (Iterator<FeedEntry> itex = exceptions.iterator(); itex.hasNext();)
		{
			/* Create a meeting from this exception entry */
			item = new CalendarItem(itex.next());
			ex = _event.addException();
			/* Decode the entry copying everything to the appointment */
			ItemConverter.decodeRecord(item, ex);
		}
	}

	/**
	 * Every attendee entry, the organizer's included, is given the attendee relationship type.
	 */
	private static void decodeAttendees(CalendarItem _item,
			CalendarEvent _event)
	{
		SyncKeyInfo rec;
		Attendee attendee;

		for (int ix = 0; ix < _item.getAttendeeCount(); ix++)
		{
			rec = _item.getAttendee(ix);
			attendee = new Attendee();

			AttendeeConverter.encodeAttendee(rec, attendee);

			attendee.setAttendeeType(AttendeeType.RELATIONSHIP_ATTENDEE);

			_event.addAttendee(attendee);

		}

		/* Decode organizer */
		rec = _item.getOrganizerInfo();
		if (rec != null)
		{
			_event.setOrganizerEmail(rec.getEmail());
			_event.setOrganizerDisplayName(rec.getName());
		}
	}

	/**
	 * Computes the wire busy status from the item's busy status
	 *
	 * @param _value
	 *            status code from the Calendar or exception entry
	 */
	public static Integer mapStatusToWire(Integer _value)
	{
		// A null argument throws on unboxing; the caller checks for null.
		int wire = 0;

		switch (_value)
		{
			case 1 :
				wire = 2;
				break;

			case 2 :
				wire = 3;
				break;

			default :
				break;

		}
		return Integer.valueOf(wire);
	}

	/**
	 * Encodes the exceptions of the event as child items or deleted dates
	 */
	public static void encodeSubItems(CalendarEvent _event, CalendarItem _item)
	{
		CalendarItem item;
		Iterable<EventException> exceptions;

		exceptions = _event.getExceptions();
		if (exceptions != null)
		{
			for (EventException ex : exceptions)
			{
				item = new CalendarItem();
				ItemConverter.encodeRecord(ex, item);

				Integer exType = ex.getExceptionType();

				/* If this exception is marked as deleted, add its original date to the list of 'pim' deleted dates */
				if (exType != null
						&& exType.intValue() == 1)
				{
					// The original date is in sync time, set by encodeRecord; it is null when the
					// exception had none, and decodeItem skips null dates.
					_item.addDeletedDate(item.getSyncTime());
				}
				else
				{
					_item.addChild(item);
				}
			}
		}

	}

	/**
	 * Encodes the organizer and the attendees of the event
	 */
	public static void encodeAttendees(CalendarEvent _event, CalendarItem _item)
	{
		String organizerEmail = _event.getOrganizerEmail();
		String organizerName = _event.getOrganizerDisplayName();
		// The organizer is written if either part is set; the missing part becomes an empty
		// string.
		if ((organizerEmail != null) || (organizerName != null))
		{
			encodeOrganizer(_item, organizerEmail, organizerName);

		}
		Iterable<Attendee> attendees = _event.getAttendees();

		SyncKeyInfo attendee;

		if (attendees != null)
		{

			for (Attendee at : attendees)
			{
				attendee = new SyncKeyInfo();
				AttendeeConverter.decodeAttendee(at, attendee);
				_item.addAttendee(attendee);
			}
		}
	}

	/**
	 * Creates an attendee entry for the organizer
	 *
	 * @param organizerEmail
	 * @param organizerDisplay
	 */
	private static void encodeOrganizer(CalendarItem _item,
			String organizerEmail, String organizerDisplay)
	{
		SyncKeyInfo entry = new SyncKeyInfo();

		entry.setEmail(organizerEmail != null ? organizerEmail : "");
		entry.setName(organizerDisplay != null ? organizerDisplay : "");
		entry.setRole(0);
		// The same entry goes in both the organizer slot and the attendee list; role 0 marks the
		// organizer, as the calendar store reads it.
		_item.setOrganizer(entry);
		_item.addAttendee(entry);
	}

	/**
	 * Computes PIM status code to display from EAS status code
	 *
	 * @param _value
	 *            status code from the Calendar entry
	 */
	public static Integer mapStatusFromWire(Integer _value)
	{
		// Defaults to 3 for any value other than 2 or 3; a null argument throws on unboxing.
		int status = 3;

		switch (_value)
		{
			case 2 :
				status = 1;
				break;

			case 3 :
				status = 2;
				break;
			default :
				break;
		}

		return Integer.valueOf(status);
	}

}
