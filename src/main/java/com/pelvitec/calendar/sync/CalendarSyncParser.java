/*
 * Converts calendar sync traffic between a tag-driven token stream and CalendarEvent objects, in
 * both directions. Reading starts at readCommands or readResponse, which switch on each child tag
 * and hand off to nested parse methods; each of these loops on nextTag with its own enclosing tag
 * until that element ends, and skips children it does not handle. Writing starts at writeRequest,
 * which emits adds, deletes and updates into a CaptureBuffer through writeEvent and a set of small
 * field writers. The protocol version picked in the constructor is the only instance field
 * declared here, and it decides the tag table and which fields and encodings are written.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.codec.CalendarUtilities;
import com.pelvitec.codec.SyncDates;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.calendar.Attendee;
import com.pelvitec.eas.calendar.AttendeeType;
import com.pelvitec.eas.calendar.CalendarEvent;
import com.pelvitec.eas.calendar.EventException;
import com.pelvitec.eas.calendar.Value;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.eas.model.TextNode;
import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarSyncParser extends SyncBase {

	/**
	 * Tag table used for every version except 2.5; it has 18 entries.
	 */
	private static final int[] baseTags = {261, 262, 269, 282, 281, 273, 274, 279,
		292, 293, 294, 295, 296, 280, 263, 270, 283, 276};
	/**
	 * Filled by the static block at the end of the class as baseTags plus one more tag, so it must
	 * not be read before class initialization finishes.
	 */
	private static final int[] extendedTags;

	// Supported protocol versions
	public static final Double VERSION_2_5 = Double.valueOf("2.5");
	public static final Double VERSION_12 = Double.valueOf("12.0");
	
	// Used when the given version is not recognized
	public static final Double DEFAULT_VERSION = VERSION_12;
	/**
	 * Holds one of the two constants by reference, which is why getTagTable can compare it with ==
	 * instead of equals.
	 */
	private Double version = DEFAULT_VERSION;

	/**
	 * Matches against Double.toString forms, so only "12.0" and "2.5" are recognized; for example
	 * "12" or "14.0" both fall through to DEFAULT_VERSION, which is currently the same object as
	 * VERSION_12.
	 */
	public CalendarSyncParser(String emailVersion) {
		if (VERSION_12.toString().equals(emailVersion)) {
			version = VERSION_12;
		} else if (VERSION_2_5.toString().equals(emailVersion)) {
			version = VERSION_2_5;
		} else {
			version = DEFAULT_VERSION;
		}
	}

	// Protocol 2.5 adds one tag to the base set
	@Override
	public int[] getTagTable() {
		// Example: a parser built with "2.5" gets the 19-entry extendedTags; any other input gets
		// the 18-entry baseTags.
		return (version == VERSION_2_5) ? extendedTags : baseTags;
	}

	@Override
	public void readCommands(SyncChanges changes ) throws IOException {
		int type;
		do {
			// nextTag returns 3 once the enclosing element ends
			type = nextTag(22);
			if (type == 3) {
				break;
			}

			switch (tag) {
			case 7:
				parseAddCommands(changes);
				break;
			case 8:
				parseChangeCommands(changes);
				break;
			case 9:
				parseDeleteCommands(changes);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
	}

	/**
	 * Builds one new event from an add element; the item exists only after tag 13 has been read,
	 * so tag 18 and tag 29 depend on it coming first.
	 */
	void parseAddCommands(SyncChanges changes) throws IOException {
		CalendarEvent item = null;
		int type;
		do {
			type = nextTag(7);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 13:
				String serverId = getValue();
				item = new CalendarEvent(serverId);
				// Defaults the parent to the folder being synced; a later tag 18 overrides it.
				item.setParentId(changes.getFolderId());
				break;
			case 18:
				String parentId = getValue();
				item.setParentId(parentId);
				break;
			case 29:
				parseEvent(item);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
		// Added after the loop, so the item is added even if the element held no tag 13, in which
		// case it is null.
		changes.addNewItem(item);
	}

	/**
	 * Each tag 13 inside one delete element produces its own event carrying only a server id, so
	 * one element can yield several deletions.
	 */
	void parseDeleteCommands(SyncChanges changes) throws IOException {
		int type;
		do {
			type = nextTag(9);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 13:
				changes.addDeletedItem(new CalendarEvent(getValue()));
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
	}

	/**
	 * Same flow as parseAddCommands but without a parent id, adding the result as an update.
	 */
	void parseChangeCommands(SyncChanges updates) throws IOException {
		int type;
		CalendarEvent item = null;
		do {
			type = nextTag(8);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 13:
				String serverId = getValue();
				item = new CalendarEvent(serverId);
				break;
			case 29:
				parseEvent(item);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
		updates.addUpdatedItem(item);
	}

	/**
	 * Collects one add result from tags 12, 13 and 14 into a TextNode; the node is added even when
	 * none of them appeared.
	 */
	public void parseFolderList(SyncResponses responses) throws IOException {
		TextNode add = new TextNode();
		int type;
		do {
			type = nextTag(7);
			if (type == 3) {
				break;
			}

			switch (tag) {
			case 12:
				add.setMessageId(getValue());
				break;
			case 13:
				add.setServerId(getValue());
				break;
			case 14:
				add.setStatus(Integer.valueOf(getValueInt()));
				break;
			default:
				skipTag();
			}
		} while (type != 3);

		responses.addAdd(add);
	}

	/**
	 * Like parseFolderList, but for a change result, which carries only a server id and a status.
	 */
	public void parseFolderUpdate(SyncResponses responses) throws IOException {
		SimplePropertyNode change = new SimplePropertyNode();
		int type;
		do {
			type = nextTag(8);
			if (type == 3) {
				break;
			}

			switch (tag) {
			case 13:
				change.setServerId(getValue());
				break;
			case 14:
				change.setStatus(Integer.valueOf(getValueInt()));
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);

		responses.addChange(change);
	}

	/**
	 * Fills e in place from the children of tag 29; values read later for the same tag overwrite
	 * earlier ones, so both 267 and 1098 set the description and the last one wins.
	 */
	public void parseEvent(CalendarEvent e) throws IOException {
		int type;
		do {
			type = nextTag(29);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 261:
				e.setTimeZone(CalendarUtilities.parseTimeZone(getValue()));
				break;
			case 262:
				Integer allDayEvent = Integer.valueOf(getValueInt());
				e.setAllDayEvent(allDayEvent);
				break;
			case 263:
				parseAttendees(e);
				break;
			case 267:
				e.setDescription(getValue());
				break;
			case 269:
				Integer busyStatus = Integer.valueOf(getValueInt());
				e.setBusyStatus(busyStatus);
				break;
			case 270:
				Set categories = parseCategories();
				e.setCategories(categories);
				break;
			case 273:
				e.setLastModified(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 274:
				e.setEndTime(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 276:
				// The organizer attendee is built here from organizer fields already read; tags
				// 281 and 282 that appear after tag 276 in the same element are stored on the
				// event but do not reach this attendee.
				addOrganizer(e, e.getOrganizerEmail(), e.getOrganizerName());
				parseExceptions(e);
				break;
			case 279:
				e.setLocation(getValue());
				break;
			case 280:
				e.setMeetingStatus(Integer.valueOf(getValueInt()));
				break;
			case 281:
				e.setOrganizerEmail(getValue());
				break;
			case 282:
				e.setOrganizerName(getValue());
				break;
			case 283:
				// A null result from the formatter leaves any earlier recurrence in place.
				String recurrence = parseRecurrence();
				if (recurrence != null) {
					e.setRecurrence(recurrence);
				}
				break;
			case 292:
				Integer reminder = Integer.valueOf(getValueInt());
				e.setReminder(reminder);
				break;
			case 293:
				e.setSensitivity(Integer.valueOf(getValueInt()));
				break;
			case 294:
				e.setSubject(getValue());
				break;
			case 295:
				e.setStartTime(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 296:
				e.setUid(getValue());
				break;
			case 1098:
				e.setDescription(parseBody());
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
	}

	/**
	 * Each tag 275 child becomes one exception on e; other children are skipped.
	 */
	private void parseExceptions(CalendarEvent e) throws IOException {
		int type;
		do {
			type = nextTag(276);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 275:
				parseException(e);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
	}

	private void parseException(CalendarEvent e) throws IOException {
		int type;
		// Copies subject, description, location and sensitivity from the parent first, so the
		// exception keeps the parent's values unless its own tags replace them; the parent must
		// already have these fields parsed for them to carry over.
		EventException ex = e.addException();
		ex.setSubject(e.getSubject());
		ex.setDescription(e.getDescription());
		ex.setLocation(e.getLocation());
		ex.setSensitivity(e.getSensitivity());
		do {
			type = nextTag(275);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 262:
				ex.setAllDayEvent(Integer.valueOf(getValueInt()));
				break;
			case 267:
				ex.setDescription(getValue());
				break;
			case 269:
				Integer busyStatus = Integer.valueOf(getValueInt());
				ex.setBusyStatus(busyStatus);
				break;
			case 273:
				ex.setLastModified(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 274:
				ex.setEndTime(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 277:
				String deletedText = getValue();
				// Empty text leaves the exception type unset instead of failing in
				// Integer.valueOf; text that is not a number would still throw
				// NumberFormatException.
				if (deletedText != null && deletedText.length() > 0) {
					ex.setExceptionType(Integer.valueOf(deletedText));
				}
				break;
			case 278:
				ex.setOriginalDate(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 279:
				ex.setLocation(getValue());
				break;
			case 280:
				String meetingStatus = getValue();
				if (meetingStatus != null && meetingStatus.length() > 0) {
					ex.setMeetingStatus(Integer.valueOf(meetingStatus));
				}
				break;
			case 283:
				String recurrence = parseRecurrence();
				// Unlike parseEvent, an empty recurrence string is also ignored here.
				if (recurrence != null && recurrence.length() > 0) {
					ex.setRecurrence(recurrence);
				}
				break;
			case 292:
				Integer reminder = Integer.valueOf(getValueInt());
				ex.setReminder(reminder);
				break;
			case 293:
				ex.setSensitivity(Integer.valueOf(getValueInt()));
				break;
			case 294:
				ex.setSubject(getValue());
				break;
			case 295:
				ex.setStartTime(Long.valueOf(SyncDates.parseDate(getValue())));
				break;
			case 1098:
				ex.setDescription(parseBody());
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);

	}

	/**
	 * Adds nothing when both values are null; an empty string still counts as present, so it
	 * yields an attendee with that field left unset.
	 */
	private void addOrganizer(CalendarEvent event, String organizerEmail, String organizerName) {
		if (organizerEmail != null || organizerName != null) {
			Attendee attendee = new Attendee();
			if (organizerEmail != null && organizerEmail.length() > 0) {
				attendee.setEmail(organizerEmail);
			}
			if (organizerName != null && organizerName.length() > 0) {
				attendee.setName(organizerName);
			}
			attendee.setAttendeeType(AttendeeType.RELATIONSHIP_ORGANIZER);
			// The organizer is always given response status 1 and attendee status 3, whatever was
			// received.
			attendee.setResponseStatus(Integer.valueOf(1));
			attendee.setAttendeeStatus(3);
			event.addAttendee(attendee);
		}
	}

	/**
	 * Each tag 264 child is parsed into its own attendee and appended to e.
	 */
	private void parseAttendees(CalendarEvent e) throws IOException {
		int type;
		do {
			type = nextTag(263);
			if (type == 3) {
				break;
			}

			switch (tag) {
			case 264:
				Attendee attendee = parseAttendee();
				e.addAttendee(attendee);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
	}

	/**
	 * Builds one attendee from the children of tag 264 and marks it as a regular attendee after
	 * the loop, so the type is set even when the element was empty.
	 */
	private Attendee parseAttendee() throws IOException {
		Attendee attendee = new Attendee();
		int type;
		do {
			type = nextTag(264);
			if (type == 3) {
				break;
			}

			switch (tag) {
			case 265:
				String attendeeName = getValue();
				attendee.setName(attendeeName);
				break;
			case 266:
				String attendeeEmail = getValue();
				attendee.setEmail(attendeeEmail);
				break;
			case 298:
				int responseStatus;
				// Only 1 and 2 pass through; every other value, for example 0 or 4, is stored as
				// 3.
				switch (getValueInt()) {
				case 1:
					responseStatus = 1;
					break;
				case 2:
					responseStatus = 2;
					break;
				default:
					responseStatus = 3;
					break;
				}
				attendee.setResponseStatus(Integer.valueOf(responseStatus));
				break;
			case 297:
				int newAttendeeStatus = getValueInt();
				attendee.setAttendeeStatus(newAttendeeStatus);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
		
		attendee.setAttendeeType(AttendeeType.RELATIONSHIP_ATTENDEE);

		return attendee;
	}

	/**
	 * Returns an empty string when no tag 1099 was present, and turns CRLF into LF; for example
	 * "a\r\nb" becomes "a\nb".
	 */
	private String parseBody() throws IOException {
		String body = null;
		while (nextTag(1098) != 3) {
			switch (tag) {
			case 1099:
				body = getValue();
				break;
			default:
				skipTag();
				break;
			}
		}
		return body == null ? "" : body.replace("\r\n", "\n");
	}

	/**
	 * Collects category values into a HashSet, so the order received is not kept.
	 */
	private Set parseCategories() throws IOException {
		Set set = new HashSet();
		int type;
		do {
			type = nextTag(270);
			if (type == 3) {
				break;
			}
			switch (tag) {
			case 271:
				Value category = new Value(getValue());
				set.add(category);
				break;
			default:
				skipTag();
				break;
			}
		} while (type != 3);
		return set;
	}

	/**
	 * Fields start at -1 to mark them as absent, and all of them go to the formatter in one call
	 * after the element closes, so their order inside tag 283 does not matter.
	 */
	private String parseRecurrence() throws IOException {
		String until = null;

		int recurrenceType = -1;
		int occurrences = -1;
		int interval = -1;
		int dayOfWeek = -1;
		int dayOfMonth = -1;
		int weekOfMonth = -1;
		int monthOfYear = -1;
		while (nextTag(283) != 3) {
			switch (tag) {
			case 284:
				recurrenceType = getValueInt();
				break;
			case 285:
				until = getValue();
				break;
			case 286:
				occurrences = getValueInt();
				break;
			case 287:
				interval = getValueInt();
				break;
			case 288:
				dayOfWeek = getValueInt();
				break;
			case 289:
				dayOfMonth = getValueInt();
				break;
			case 290:
				weekOfMonth = getValueInt();
				break;
			case 291:
				monthOfYear = getValueInt();
				break;
			default:
				skipTag();
				break;
			}
		}

		return CalendarUtilities.formatRecurrence(recurrenceType, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth,
				monthOfYear, until);
	}

	@Override
	public void readResponse(SyncResponse sr) throws IOException {
		SyncResponses responses = sr.getChanges();
		int type;
		do {
			type = nextTag(6);
			if (type == 3) {
				break;
			}

			if (tag == 7) {
				parseFolderList(responses);
			} else if (tag == 8) {
				parseFolderUpdate(responses);
			} else {
				skipTag();
			}
		} while (type != 3);
	}

	@Override
	public void writeRequest(CaptureBuffer tbc, SyncChanges changes) throws IOException {
		tbc.start(22);
		// New items are identified by their message id under tag 12 and need no server id.
		for (CalendarEvent item : (List<CalendarEvent>) (List) changes.getNewItems()) {
			tbc
				.start(7)
				.data(12, item.getMessageId());
			
			writeEvent(tbc, item);

			tbc.end();
		}

		Iterator deletedItems = changes.getDeletedItems().iterator();
		while (deletedItems.hasNext()) {
			SyncItem syncItem = (CalendarEvent) deletedItems.next();
			String id = syncItem.getServerId();
			// Deletes and updates without a server id are logged and left out of the request
			// instead of being written.
			if (id != null) {
				tbc
					.start(9)
					.data(13, id)
					.end();
			} else {
				LoggerRegistry.getDefaultLogger().e("CalendarSyncProvider", "DELETE: ServerId is null for item " + syncItem);
			}
		}

		for (CalendarEvent item : (List<CalendarEvent>) (List) changes.getUpdatedItems()) {
			String id = item.getServerId();
			if (id != null) {
				tbc
					.start(8)
					.data(13, id);
				
				writeEvent(tbc, item);
				
				tbc.end();
			} else {
				LoggerRegistry.getDefaultLogger().e("CalendarSyncProvider", "CHANGE: ServerId is null for item " + item);
			}
		}
		tbc.end();
	}

	/**
	 * Inside tag 29, writes plain fields first, then the exceptions block, then the attendees.
	 */
	private void writeEvent(CaptureBuffer tbc, CalendarEvent event) throws IOException {
		tbc.start(29);
		writeEventFields(event, tbc);
		writeExceptions(tbc, event);
		writeAttendees(event, tbc);
		tbc.end();
	}

	private void writeExceptions(CaptureBuffer tbc, CalendarEvent event) throws IOException {
		Iterable<EventException> exceptions = event.getExceptions();
		// Opens tag 276 lazily on the first exception and closes it only if it was opened, so a
		// null or empty collection writes nothing at all.
		boolean noExceptions = true;
		if (exceptions != null) {
			for (EventException ex : exceptions) {
				if (noExceptions) {
					tbc.start(276);
					noExceptions = false;
				}
				tbc.start(275);
				writeException(ex, tbc);
				tbc.end();
			}
		}
		if (!noExceptions) {
			tbc.end();
		}
	}

	private void writeEventFields(CalendarEvent e, CaptureBuffer tbc) throws IOException {
		// A null server id marks an event not yet known to the server; this widens which organizer
		// fields get written below.
		boolean isNewEvent = (e.getServerId() == null);
		String name = null;

		TimeZone timeZone = e.getTimeZone();
		// Falls back to the JVM default time zone so tag 261 is always written.
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		tbc.data(261, CalendarUtilities.encodeTimeZone(timeZone));

		boolean isAllDay = writeAllDayEvent(tbc, e.getAllDayEvent());

		long startTime = e.getStartTime();
		// With no end time the event lasts one hour in milliseconds; for example a start of
		// 1,000,000 gives an end of 4,600,000.
		long endTime = startTime + 3600000;
		if (e.getEndTime() != null) {
			endTime = e.getEndTime();
		}

		// All-day times are converted with the JVM default zone, not the event's own time zone.
		if (isAllDay) {
			TimeZone tz = TimeZone.getDefault();
			startTime = CalendarUtilities.toAllDayTime(startTime, tz);
			endTime = CalendarUtilities.toAllDayTime(endTime, tz);
		}
		tbc.data(295, CalendarUtilities.formatDate(startTime));

		tbc.data(274, CalendarUtilities.formatDate(endTime));
		// Last-modified is always the moment of writing, never the value stored on the event.
		tbc.data(273, CalendarUtilities.formatDate(System.currentTimeMillis()));

		writeSubject(tbc, e.getSubject());
		writeLocation(tbc, e.getLocation());
		writeSensitivity(tbc, e.getSensitivity());
		writeBody(tbc, e.getDescription());

		// Under 2.5 the organizer email is sent only for new events; under 12.0 it is sent
		// whenever it is non-empty.
		if ((version >= VERSION_12) || isNewEvent) {
			name = e.getOrganizerEmail();
			if (name != null && name.length() > 0) {
				tbc.data(281, name);
			}
		}
		
		String recurrence = e.getRecurrence();
		if (recurrence != null) {
			// Passed the start time after any all-day conversion above.
			CalendarUtilities.writeRecurrence(recurrence, startTime, tbc);
		}

		writeCategories(tbc, e);
		writeReminder(tbc, e.getReminder());
		
		String uid = e.getUid();
		if (uid != null) {
			tbc.data(296, uid);
		}

		writeBusyStatus(tbc, e.getBusyStatus());
		writeMeetingStatus(tbc, e.getMeetingStatus());

		name = e.getOrganizerName();

		// Unlike the email, an empty but non-null organizer name is still written.
		if ((version >= VERSION_12) || isNewEvent) {
			if (name != null) {
				tbc.data(282, name);
			}
		}
	}

	/**
	 * A null or empty collection writes no tag 270 element.
	 */
	private void writeCategories(CaptureBuffer tbc, CalendarEvent e) throws IOException {
		Collection categories = e.getCategories();
		if (categories != null && categories.size() > 0) {
			tbc.start(270);
			for (Value v : (Collection<Value>) e.getCategories()) {
				tbc.data(271, v.getValue());
			}
			tbc.end();
		}
	}

	/**
	 * Exceptions always write tag 277 and tag 262, while times are written only when a start time
	 * is set and sensitivity only under 12.0.
	 */
	private void writeException(EventException e, CaptureBuffer tbc) throws IOException {
		writeDeleted(tbc, e);
		writeOriginalDate(tbc, e);

		boolean isAllDay = writeAllDayEvent(tbc, e.getAllDayEvent());
		writeExceptionTimes(tbc, e, isAllDay);

		writeSubject(tbc, e.getSubject());
		writeLocation(tbc, e.getLocation());
		writeBody(tbc, e.getDescription());
		writeReminder(tbc, e.getReminder());
		if (version >= VERSION_12) {
			writeSensitivity(tbc, e.getSensitivity());
		}
	}

	private void writeMeetingStatus(CaptureBuffer tbc, Integer meetingStatus) throws IOException {
		if (meetingStatus != null) {
			tbc.data(280, String.valueOf(meetingStatus));
		}
	}

	private void writeBusyStatus(CaptureBuffer tbc, Integer busyStatus) throws IOException {
		// A missing busy status is sent as 2.
		if (busyStatus == null) {
			busyStatus = Integer.valueOf(2);
		}
		tbc.data(269, Integer.toString(busyStatus.intValue()));
	}

	private void writeReminder(CaptureBuffer tbc, Integer reminder) throws IOException {
		if (reminder != null) {
			tbc.data(292, String.valueOf(reminder));
		}
	}

	/**
	 * Version 12.0 wraps the body in tag 1098 with tag 1094 set to "1"; older versions send tag
	 * 267 directly, using "\r\n" for an empty body and encodeLegacy otherwise.
	 */
	private void writeBody(CaptureBuffer tbc, String body) throws IOException {
		if (version >= VERSION_12) {
			tbc	.start(1098)
				.data(1094, "1")
				.data(1099, body == null ? "" : body)
				.end();
		} else {
			tbc.data(267, body == null || body.length() == 0 ? "\r\n" : SyncDates.encodeLegacy(body));
		}
	}

	private void writeSensitivity(CaptureBuffer tbc, Integer sensitivity) throws IOException {
		// A missing sensitivity is sent as 0.
		tbc.data(293, sensitivity != null ? sensitivity.intValue() : 0);
	}

	private void writeSubject(CaptureBuffer tbc, String subject) throws IOException {
		// An empty subject is sent as an empty string under 12.0 and omitted under 2.5.
		if (subject != null && subject.length() > 0) {
			tbc.data(294, subject);
		} else {
			if (version >= VERSION_12) {
				tbc.data(294, "");
			}
		}
	}

	private void writeLocation(CaptureBuffer tbc, String location) throws IOException {
		if (location != null && location.length() > 0) {
			String actualLocation;
			// Versions below 12.0 get the legacy encoding; an empty location is never written.
			if (version.compareTo(VERSION_12) < 0) {
				actualLocation = SyncDates.encodeLegacy(location);
			} else {
				actualLocation = location;
			}

			tbc.data(279, actualLocation);
		}
	}

	private void writeExceptionTimes(CaptureBuffer tbc, EventException event, boolean isAllDay) throws IOException {
		// Mirrors the time logic of writeEventFields, but writes nothing at all when the exception
		// has no start time.
		if (event.getStartTime() != null) {
			long startTime = event.getStartTime();
			long endTime = startTime + 3600000;
			if (event.getEndTime() != null) {
				endTime = event.getEndTime();
			}

			if (isAllDay) {
				TimeZone tz = TimeZone.getDefault();
				startTime = CalendarUtilities.toAllDayTime(startTime, tz);
				endTime = CalendarUtilities.toAllDayTime(endTime, tz);
			}
			tbc.data(295, CalendarUtilities.formatDate(startTime));

			tbc.data(274, CalendarUtilities.formatDate(endTime));
			tbc.data(273, CalendarUtilities.formatDate(System.currentTimeMillis()));
		}
	}

	private boolean writeAllDayEvent(CaptureBuffer tbc, Integer allDayEvent) throws IOException {
		// Only the value 1 counts as all-day; null or any other number writes "0".
		boolean isAllDay = Integer.valueOf(1).equals(allDayEvent);
		tbc.data(262, isAllDay ? "1" : "0");
		return isAllDay;
	}

	private void writeOriginalDate(CaptureBuffer tbc, EventException exception) throws IOException {
		Long originalDate = exception.getOriginalDate();
		if (originalDate != null) {
			String startTime = CalendarUtilities.formatDate(originalDate.longValue());
			tbc.data(278, startTime);
		}
	}

	private void writeDeleted(CaptureBuffer tbc, EventException be) throws IOException {
		// Writes "1" if the exception type is 1 or its meeting status is 5, for example a type of
		// null with a status of 5 still writes "1".
		boolean deleted = Integer.valueOf(1).equals(be.getExceptionType());
		boolean cancelled = Integer.valueOf(5).equals(be.getMeetingStatus());

		tbc.data(277, deleted || cancelled ? "1" : "0");
	}

	private void writeAttendees(CalendarEvent event, CaptureBuffer tbc) throws IOException {
		Iterable attendees = event.getAttendees();
		// Calls iterator() twice, once to check for an empty collection so that no empty tag 263
		// is written, and again to walk it.
		if (attendees != null && attendees.iterator().hasNext()) {
			tbc.start(263);
			for (Iterator iterator = attendees.iterator(); iterator.hasNext();) {
				Attendee attendee = (Attendee) iterator.next();
				tbc.start(264);
				String name = attendee.getName();
				String email = attendee.getEmail();
				// An attendee with no email falls back to its name as the email value.
				if (email == null || (email != null && email.length() == 0)) {
					email = name;
				}
				tbc.data(266, email);
				tbc.data(265, name);
				
				Integer attendeeStatus = attendee.getAttendeeStatus();
				// Attendee status is sent only under 12.0.
				if ((attendeeStatus != null) && (version >= VERSION_12)) {
					tbc.data(297, attendeeStatus.intValue());
				}
				
				Integer status = attendee.getResponseStatus();
				if (status != null) {
					tbc.data(298, status.intValue());
				} else if (version >= VERSION_12) {
					tbc.data(298, "1");
				}
				tbc.end();
			}
			tbc.end();
		}
	}

	static {
		// Runs after baseTags is set because it comes later in the class; the copy keeps the 18
		// base entries in order and puts 267 at index 18.
		extendedTags = new int[baseTags.length + 1];
		System.arraycopy(baseTags, 0, extendedTags, 0, baseTags.length);
		extendedTags[baseTags.length] = 267;
	}
}
