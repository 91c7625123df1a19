/*
 * Reads calendar events and per-item server replies out of a sync stream, and writes local adds,
 * deletes and changes back out as nested elements. The parsing side is a set of nested loops. Each
 * loop pulls the child tags of one parent through the inherited nextTag, tag, getValue and skipTag
 * until nextTag returns 3, and hands the results to an ExchangeSyncContent or a Responses. The
 * writing side walks an ExchangeSyncContent and emits balanced start/end pairs on a CaptureBuffer.
 * The only per-instance state is the protocol version chosen in the constructor, which selects the
 * tag list and several output branches, such as body format, organizer, attendee status and blank
 * subjects.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.ChangeResponse;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Responses;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarException;
import com.pelvitec.eas.protocol.entity.calendar.EasCategory;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.eas.util.Utility;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * An instance is bound to one protocol version for its whole life, since the private field is only
 * assigned in the constructor; a different server version needs a new provider.
 */
public class CalendarSyncProvider extends AbstractSyncProvider<EasCalendarEvent> {
    /**
     * Always holds one of the shared Double constants below. getSupportedTags compares it by
     * identity, while the serializers compare it numerically against 12.0, so that 2.5 selects the
     * older output paths.
     */
    private Double mProtocolVersion = DEFAULT_PROTOCOL_VERSION;

    public static final String TAG = "CalendarSyncProvider";

    public static final String SUPPORTED_PROTOCOL_EX2003 = "2.5";
    public static final String SUPPORTED_PROTOCOL_EX2007 = "12.0";

    /**
     * Durations in milliseconds: HOURS is 60 × 60 × 1000 = 3,600,000 and WEEKS is 7 × 24 ×
     * 3,600,000 = 604,800,000.
     */
    public static final int SECONDS = 1000;
    public static final int MINUTES = 60 * SECONDS;
    public static final int HOURS = 60 * MINUTES;
    public static final int DAYS = 24 * HOURS;
    public static final int WEEKS = 7 * DAYS;

    // Calendar tags supported by every protocol version
    private static final int[] COMMON_TAGS = new int[] {
        261,
        262,
        269,
        282,
        281,
        273,
        274,
        279,
        292,
        293,
        294,
        295,
        296,
        280,
        263,
        270,
        283,
        276,
    };

    /**
     * The version strings are parsed into Doubles so that the serializers can use numeric
     * comparisons such as >= 12.0.
     */
    public static final Double SUPPORTED_PROTOCOL_EX2003_DOUBLE =
            Double.valueOf(SUPPORTED_PROTOCOL_EX2003);
    public static final Double SUPPORTED_PROTOCOL_EX2007_DOUBLE =
            Double.valueOf(SUPPORTED_PROTOCOL_EX2007);
    /**
     * 12.0 serves both as the field initializer and as the fallback for any version string the
     * constructor does not recognize.
     */
    public static final Double DEFAULT_PROTOCOL_VERSION = SUPPORTED_PROTOCOL_EX2007_DOUBLE;

    // Exchange 2003 additionally uses the plain body tag
    private static final int[] SUPPORTED_TAGS_EX_2003 = new int[COMMON_TAGS.length + 1];
    static {
        // Copies the 18 common tags into slots 0 to 17 and puts 267, the tag addEvent reads as a
        // plain description, in slot 18, giving 19 entries for 2.5.
        System.arraycopy(COMMON_TAGS, 0, SUPPORTED_TAGS_EX_2003, 0, COMMON_TAGS.length);
        SUPPORTED_TAGS_EX_2003[COMMON_TAGS.length] = 267;
    }

    @Override
    public int[] getSupportedTags() {
        // This is an identity comparison of Double objects. It matches because the constructor
        // only ever stores the shared SUPPORTED_PROTOCOL_EX2003_DOUBLE instance. Both branches
        // return the static arrays themselves, which every instance shares.
        if (mProtocolVersion == SUPPORTED_PROTOCOL_EX2003_DOUBLE) {
            return SUPPORTED_TAGS_EX_2003;
        } else {
            return COMMON_TAGS;
        }
    }

    /**
     * Only an exact "12.0" or "2.5" is recognized, so null, "12" or "14.0" all fall back to 12.0
     * behaviour. equals is called on the constant, so a null argument does not throw.
     */
    public CalendarSyncProvider (String protocolVersion) {
        if (SUPPORTED_PROTOCOL_EX2007.equals(protocolVersion)) {
            mProtocolVersion = SUPPORTED_PROTOCOL_EX2007_DOUBLE;
        } else if (SUPPORTED_PROTOCOL_EX2003.equals(protocolVersion)) {
            mProtocolVersion = SUPPORTED_PROTOCOL_EX2003_DOUBLE;
        } else {
            mProtocolVersion = DEFAULT_PROTOCOL_VERSION;
        }
    }

    /**
     * Dispatches each child of element 22 by tag: 7 goes to addParser, 9 to deleteParser and 8 to
     * changeParser, and anything else is skipped. sendLocalChanges writes the same three tags for
     * the matching commands.
     */
    @Override
    public void commandsParser(ExchangeSyncContent<EasCalendarEvent> serverContent) throws EasException, IOException {
        while (nextTag(22) != 3) {
            switch (tag) {
                case 7:
                    addParser(serverContent);
                    break;
                case 9:
                    deleteParser(serverContent);
                    break;
                case 8:
                    changeParser(serverContent);
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Tag 13 creates the event with its value as server id and defaults its parent id to the
     * collection id. Tag 18 then overrides that parent id, and tag 29 fills in the fields through
     * addEvent. Tags 18 and 29 act on the event that tag 13 created, so they rely on it coming
     * first.
     */
    void addParser (ExchangeSyncContent<EasCalendarEvent> syncContent) throws IOException {
        EasCalendarEvent calendarItem = null;
        while (nextTag(7) != 3) {
            switch (tag) {
                case 13:
                    calendarItem = new EasCalendarEvent(getValue());
                    calendarItem.setParentId(syncContent.getCollectionId());
                    break;
                case 18:
                    calendarItem.setParentId(getValue());
                    break;
                case 29:
                    addEvent(calendarItem);
                    break;
                default:
                    skipTag();
            }
        }
        // Whatever calendarItem holds when the element ends is added, which is null if no 13 tag
        // appeared; when several 13 tags appear, only the last event survives.
        syncContent.addNewItem(calendarItem);
    }

    void deleteParser (ExchangeSyncContent<EasCalendarEvent> syncContent) throws IOException {
        while (nextTag(9) != 3) {
            switch (tag) {
                case 13:
                    // Each 13 tag inside one delete element adds a separate event that carries
                    // only a server id, so a single element can mark several items deleted.
                    syncContent.addDeleted(new EasCalendarEvent(getValue()));
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Same shape as addParser, but no parent id is set: the collection id is not applied and tag
     * 18 is skipped. The event goes to addUpdate instead of addNewItem.
     */
    void changeParser (ExchangeSyncContent<EasCalendarEvent> syncContent) throws IOException {
        EasCalendarEvent calendarItem = null;
        while (nextTag(8) != 3) {
            switch (tag) {
                case 13:
                    String serverId = getValue();
                    calendarItem = new EasCalendarEvent(serverId);
                    break;
                case 29:
                    addEvent(calendarItem);
                    break;
                default:
                    skipTag();
            }
        }
        syncContent.addUpdate(calendarItem);
    }

    /**
     * Collects the server id, client id and integer status of one add reply. The client id is the
     * value sendLocalChanges wrote under tag 12, which lets the caller match replies to new items.
     * The response is recorded even if some of these fields never appeared.
     */
    public void addResponsesParser (Responses responses) throws IOException {
        AddResponse addResponse = new AddResponse();
        while (nextTag(7) != 3) {
            switch (tag) {
                case 13:
                    addResponse.setServerId(getValue());
                    break;
                case 12:
                    addResponse.setClientId(getValue());
                    break;
                case 14:
                    addResponse.setStatus(getValueInt());
                    break;
                default:
                    skipTag();
            }
        }
        responses.addAddResponse(addResponse);
    }

    /**
     * Change replies carry only a server id and a status, since changes are sent under their
     * existing server id.
     */
    public void changeResponsesParser (Responses responses) throws IOException {
        ChangeResponse changeResponse = new ChangeResponse();
        while (nextTag(8) != 3) {
            switch (tag) {
                case 13:
                    changeResponse.setServerId(getValue());
                    break;
                case 14:
                    changeResponse.setStatus(getValueInt());
                    break;
                default:
                    skipTag();
            }
        }
        responses.addChangeResponse(changeResponse);
    }

    /**
     * Fills calendarItem from the children of element 29 and overwrites any field already set, so
     * the caller must pass a non-null event.
     */
    public void addEvent(EasCalendarEvent calendarItem) throws IOException {

        // The organizer values are kept locally so that a later exceptions element can add the
        // organizer as an attendee.
        String organizerName = null;
        String organizerEmail = null;

        while (nextTag(29) != 3) {
            switch (tag) {
                case 261:
                    String timeZone = getValue();
                    // Decoded by CalendarUtilities.tziStringToTimeZone; doSendEvent writes this
                    // tag with the matching timeZoneToTziString.
                    TimeZone tz = CalendarUtilities.tziStringToTimeZone(timeZone);
                    calendarItem.setUserTimeZone(tz);
                    break;
                case 273:
                    calendarItem.setDtStamp(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 274:
                    calendarItem.setEndTime(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 279:
                    calendarItem.setLocation(getValue());
                    break;
                case 294:
                    calendarItem.setSubject(getValue());
                    break;
                case 295:
                    calendarItem.setStartTime(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 282:
                    organizerName = getValue();
                    calendarItem.setOrganizerName(organizerName);
                    break;
                case 281:
                    organizerEmail = getValue();
                    calendarItem.setOrganizerEmail(organizerEmail);
                    break;
                case 296:
                    calendarItem.setUid(getValue());
                    break;
                case 283:
                    String rrule = recurrenceParser();
                    // recurrenceParser may yield null, in which case any recurrence already set on
                    // the item is kept.
                    if (rrule != null) {
                        calendarItem.setRecurrence(rrule);
                    }
                    break;
                case 262:
                    calendarItem.setAllDayEvent(getValueInt());
                    break;
                case 292:
                    calendarItem.setReminder(getValueInt());
                    break;
                case 280:
                    calendarItem.setMeetingStatus(getValueInt());
                    break;
                case 293:
                    calendarItem.setSensitivity(getValueInt());
                    break;
                case 269:
                    calendarItem.setBusyStatus(getValueInt());
                    break;
                case 263:
                    parseAttendees(calendarItem);
                    break;
                case 270:
                    calendarItem.addCategories(categoriesParser());
                    break;
                case 267:
                    String body = getValue();
                    calendarItem.setDescription(body);
                    break;
                case 1098:
                    // Reuses the body variable declared under case 267, because all cases share
                    // one switch scope. bodyParser returns "" when there is no text.
                    body = bodyParser();
                    calendarItem.setDescription(body);
                    break;
                case 276:
                    // The organizer becomes an attendee only when an exceptions element is met,
                    // and only with the organizer values read before it. An event without that
                    // element gets no organizer attendee from this method.
                    addOrganizerToAttendees(calendarItem, organizerName, organizerEmail);
                    parseExceptions(calendarItem);
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseExceptions (EasCalendarEvent calendarItem) throws IOException {
        // Each 275 child yields one exception, created through createException on the parent
        // event.
        while (nextTag(276) != 3) {
            switch (tag) {
                case 275:
                    parseException(calendarItem);
                    break;
                default:
                    skipTag();
            }
        }
    }
    private void parseException (EasCalendarEvent calendarItem) throws IOException {
        // Subject, description, location and visibility are copied from the parent first, so an
        // exception that omits them inherits the parent's values, and tags parsed below overwrite
        // those copies. This relies on the parent's fields having been read before its exceptions
        // element.
        EasCalendarException ce = calendarItem.createException();
        ce.setSubject(calendarItem.getSubject());
        ce.setDescription(calendarItem.getDescription());
        ce.setLocation(calendarItem.getLocation());
        ce.setVisibility(calendarItem.getVisibility());
        while (nextTag(275) != 3) {
            switch (tag) {
                case 267:
                    String body = getValue();
                    ce.setDescription(body);
                    break;
                case 1098:
                    body = bodyParser();
                    ce.setDescription(body);
                    break;
                case 273:
                    ce.setDtStamp(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 274:
                    ce.setEndTime(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 279:
                   ce.setLocation(getValue());
                    break;
                case 294:
                    ce.setSubject(getValue());
                    break;
                case 295:
                    ce.setStartTime(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 277:
                    String deleted = getValue();
                    // An empty value is ignored. A non-numeric one makes Integer.valueOf throw
                    // NumberFormatException, which propagates out of the parser.
                    if (deleted != null && deleted.length() > 0) {
                        ce.setDeleted(Integer.valueOf(deleted));
                    }
                    break;
                case 278:
                    ce.setExceptionStartTime(Utility.parseDateTimeToMillis(getValue()));
                    break;
                case 283:
                    String rrule = recurrenceParser();
                    // Unlike addEvent, this also ignores an empty rule string.
                    if (rrule != null && rrule.length() > 0) {
                        ce.setRecurrence(rrule);
                    }
                    break;
                case 262:
                    ce.setAllDayEvent(getValueInt());
                    break;
                case 292:
                    ce.setReminder(getValueInt());
                    break;
                case 293:
                    // For exceptions, tag 293 lands in visibility, which is the same field
                    // doSendException writes back under 293.
                    ce.setVisibility(getValueInt());
                    break;
                case 269:
                    ce.setBusyStatus(getValueInt());
                    break;
                case 280:
                    // Read as a string so that an empty value can be skipped. It is stored as the
                    // event status, which serializeExceptionDeletedFlag checks against 5.
                    String meetingStatus = getValue();
                    if (meetingStatus != null && meetingStatus.length() > 0) {
                        ce.setEventStatus(Integer.valueOf(meetingStatus));
                    }
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Adds one organizer attendee when either value is non-null. Empty strings are not set, so a
     * name of "" with a null email still adds an attendee that has neither a name nor an email.
     * Type 1 and status 3 are fixed values.
     */
    private void addOrganizerToAttendees(EasCalendarEvent calendarItem, String organizerName,
            String organizerEmail) {
        if (organizerName != null || organizerEmail != null) {
            EasAttendee attendee = new EasAttendee();
            if (organizerName != null && organizerName.length() > 0) {
                attendee.setName(organizerName);
            }
            if (organizerEmail != null && organizerEmail.length() > 0) {
                attendee.setEmail(organizerEmail);
            }
            attendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ORGANIZER);
            attendee.setType(1);
            attendee.setStatus(3);
            calendarItem.addAttendee(attendee);
        }
    }

    private void parseAttendees (EasCalendarEvent calendarItem) throws IOException {
        // Each 264 child becomes one attendee appended to the event; other children are skipped.
        while (nextTag(263) != 3) {
            switch (tag) {
                case 264:
                    EasAttendee attendee = parseAttendee();
                    calendarItem.addAttendee(attendee);
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * The relationship is set after the loop, so every parsed attendee is marked
     * RELATIONSHIP_ATTENDEE whatever the stream contains.
     */
    private EasAttendee parseAttendee () throws IOException {
        EasAttendee attendee = new EasAttendee();
        while (nextTag(264) != 3) {
            switch (tag) {
                case 266:
                    attendee.setName(getValue());
                    break;
                case 265:
                    attendee.setEmail(getValue());
                    break;
                case 298:
                    int value = getValueInt();
                    // Anything other than 1 or 2 is mapped to 3
                    int type = 3;
                    // For example, 1 stays 1 and 2 stays 2, while 0 or 4 become 3.
                    switch (value) {
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 2;
                            break;
                    }
                    attendee.setType(type);
                    break;
                case 297:
                    attendee.setStatus(getValueInt());
                    break;
                default:
                    skipTag();
            }
        }
        attendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ATTENDEE);
        return attendee;
    }

    /**
     * Returns the text of the last 1099 child, or "" if there is none, with each CRLF turned into
     * LF, so "a\r\nb" becomes "a\nb"; a lone CR is left unchanged.
     */
    private String bodyParser() throws IOException {
        String text = null;
        while (nextTag(1098) != 3) {
            switch (tag) {
                case 1099:
                    text = getValue();
                    break;
                default:
                    skipTag();
            }
        }
        return text == null ? "" : text.replace("\r\n", "\n");
    }

    /**
     * Gathers the 271 values into a HashSet, so duplicates collapse only as far as EasCategory
     * defines equality.
     */
    private Set<EasCategory> categoriesParser () throws IOException {
        Set<EasCategory> categories = new HashSet<EasCategory>();
        while (nextTag(270) != 3) {
            switch (tag) {
                case 271:
                    categories.add(new EasCategory(getValue()));
                    break;
                default:
                    skipTag();
            }
        }
        return categories;
    }

    /**
     * Each recurrence field defaults to -1 and until defaults to null when absent.
     * CalendarUtilities.rruleFromRecurrence builds the rule string from them, and its argument
     * order differs from the tag order, with until passed last.
     */
    private String recurrenceParser() throws IOException {
        String until = null;
        int type = -1;
        int occurrences = -1;
        int interval = -1;
        int dow = -1;
        int dom = -1;
        int wom = -1;
        int moy = -1;
        while (nextTag(283) != 3) {
            switch (tag) {
                case 284:
                    type = getValueInt();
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
                    dow = getValueInt();
                    break;
                case 289:
                    dom = getValueInt();
                    break;
                case 290:
                    wom = getValueInt();
                    break;
                case 291:
                    moy = getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
        return CalendarUtilities.rruleFromRecurrence(type, occurrences, interval,
                dow, dom, wom, moy, until);
    }

    @Override
    public void responsesParser(EasSyncResponse<EasCalendarEvent> syncResponce)
            throws EasException, IOException {
        Responses responses = syncResponce.getResponses();
        // Only the 7 and 8 children of element 6 are parsed, through addResponsesParser and
        // changeResponsesParser; any other child is skipped.
        while (nextTag(6) != 3) {
            if (tag == 7) {
                addResponsesParser(responses);
            } else if (tag == 8) {
                changeResponsesParser(responses);
            } else {
                skipTag();
            }
        }
    }

    @Override
    public void sendLocalChanges(CaptureBuffer s, ExchangeSyncContent<EasCalendarEvent> localChanges)
            throws IOException {
        // Writes one element 22 holding all new items first, then the deletes, then the changes.
        // Each command is a balanced start/end pair inside it, and the final end closes element
        // 22.
        s.start(22);
        // New items are sent under their client id, since they have no server id yet;
        // addResponsesParser later reads that id back from the replies.
        for (EasCalendarEvent item : localChanges.getNewItems()) {
            // Send the add command
            s.start(7).data(12, item.getClientId());
            sendEvent(s, item);
            s.end();
        }
        for (SyncItem item : localChanges.getDeleted()) {
            String serverId = item.getServerId();
            // Items without a server id cannot be named to the server, so they are logged and left
            // out of the output instead of aborting the batch.
            if (serverId != null) {
                // Send the delete command
                s.start(9).data(13, serverId).end();
            } else {
                LoggerRegistry.getDefaultLogger().e(TAG, "DELETE: ServerId is null for item " + item);
            }
        }

        for (EasCalendarEvent item : localChanges.getChanged()) {
            // Send the change command
            String serverId = item.getServerId();
            // As with deletes, a change without a server id is logged and omitted.
            if (serverId != null) {
                s.start(8).data(13, serverId);
                sendEvent(s, item);
                s.end();
            } else {
                LoggerRegistry.getDefaultLogger().e(TAG, "CHANGE: ServerId is null for item " + item);
            }
        }

        s.end();
    }

    /**
     * Inside element 29 the order is fields, then exceptions, then attendees. doSendEvent writes
     * only flat data, so it shares the element opened here.
     */
    private void sendEvent(CaptureBuffer s, EasCalendarEvent item) throws IOException {
        s.start(29);
        doSendEvent(item, s);
        sendExceptions(s, item);
        sendAttendees(item, s);
        s.end();
    }

    /**
     * The 276 wrapper is opened on the first exception and closed only if it was opened, so null
     * or empty exceptions write nothing. Each exception gets its own 275 element.
     */
    private void sendExceptions(CaptureBuffer s, EasCalendarEvent item) throws IOException {
        boolean exFirst = true;
        Iterable<EasCalendarException> exceptions = item.getExceptions();
        if (exceptions != null) {
            for (EasCalendarException ce : exceptions) {
                if (exFirst) {
                    s.start(276);
                    exFirst = false;
                }
                s.start(275);
                doSendException(ce, s);
                s.end();
            }
        }
        if (!exFirst) {
            s.end();
        }
    }

    private void doSendEvent(EasCalendarEvent item, CaptureBuffer s)
            throws IOException {
        // isNewEvent is true when there is no server id yet, which lets 2.5 output carry the
        // organizer only on adds.
        boolean isNewEvent = item.getServerId() == null;

        // Get the event's time zone
        TimeZone eventTimeZone = item.getUserTimeZone();
        // Without a stored zone, the JVM default zone is sent.
        if (eventTimeZone == null) {
            eventTimeZone = TimeZone.getDefault();
        }
        String timeZone = CalendarUtilities.timeZoneToTziString(eventTimeZone);
        s.data(261, timeZone);

        boolean allDayEvent = serializeAllDayFlag(s, item.getAllDayEvent());

        // Get startTime, endTime, and recurrence rule
        long startTime = item.getStartTime();

        // The default length is one hour: a start of 1,000,000 ms with no end gives an end of
        // 4,600,000 ms.
        long endTime = startTime + HOURS;
        if (item.getEndTime() != null) {
            endTime = item.getEndTime();
        }

        // All-day events are converted using the default time zone
        if (allDayEvent) {
            // All-day times are converted with the JVM default zone, not the event zone sent
            // above. The converted start is also what recurrenceFromRrule receives later.
            TimeZone tz = TimeZone.getDefault();
            startTime = CalendarUtilities.getLocalAllDayCalendarTime(startTime, tz);
            endTime = CalendarUtilities.getLocalAllDayCalendarTime(endTime, tz);
        }
        s.data(295, CalendarUtilities.millisToEasDateTime(startTime));
        s.data(274, CalendarUtilities.millisToEasDateTime(endTime));

        // The stamp is the clock time at each send, not the item's stored stamp.
        s.data(273, CalendarUtilities.millisToEasDateTime(
                System.currentTimeMillis()));

        serializeSubject(s, item.getSubject());

        serializeLocation(s, item.getLocation());

        serializeSensitivity(s, item.getSensitivity());

        serializeCalendarBody(s, item.getDescription());

        String organizerEmail = item.getOrganizerEmail();
        // Before 2007 the organizer is only sent for new events
        if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE || isNewEvent) {
            // An empty email is left out as well as a null one.
            if (organizerEmail != null && organizerEmail.length() > 0) {
                s.data(281, organizerEmail);
            }
        }

        String rrule = item.getRecurrence();
        if (rrule != null) {
            // recurrenceFromRrule writes its recurrence elements straight into s.
            CalendarUtilities.recurrenceFromRrule(rrule, startTime, s);
        }

        serializeCalendarCategories(s, item);
        serializeReminder(s, item.getReminder());

        String uid = item.getUid();
        if (uid != null) {
            s.data(296, uid);
        }

        // Busy status is always written, as 2 when unset.
        serializeBusyStatus(s, item.getBusyStatus());

        serializeMeetingStatus(s, item.getMeetingStatus());

        // Unlike the email, an empty organizer name is still sent; only null is left out.
        String organizerName = item.getOrganizerName();
        // Before 2007 the organizer is only sent for new events
        if ((mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE || isNewEvent)
                && organizerName != null) {
            s.data(282, organizerName);
        }
    }

    /**
     * The 270 wrapper is written only when there is at least one category, with one 271 per entry.
     */
    private void serializeCalendarCategories(CaptureBuffer s, EasCalendarEvent item)
            throws IOException {
        Collection<EasCategory> categories = item.getCategories();
        if (categories != null && categories.size() > 0) {
            s.start(270);
            for (EasCategory category: item.getCategories()) {
                s.data(271, category.getCategory());
            }
            s.end();
        }
    }

    /**
     * Exceptions carry fewer fields than events: no time zone, busy status, meeting status,
     * recurrence, categories, UID or attendees. Sensitivity is sent only for 12.0 and is taken
     * from the exception's visibility.
     */
    private void doSendException(EasCalendarException ce, CaptureBuffer s)
            throws IOException {
        serializeExceptionDeletedFlag(s, ce);

        serializeExceptionStartTime(s, ce);

        boolean allDayEvent = serializeAllDayFlag(s, ce.getAllDayEvent());

        serializeExceptionStartEndTime(s, ce, allDayEvent);

        serializeSubject(s, ce.getSubject());

        serializeLocation(s, ce.getLocation());

        serializeCalendarBody(s, ce.getDescription());

        serializeReminder(s, ce.getReminder());

        if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
            serializeSensitivity(s, ce.getVisibility());
        }
    }

    /**
     * Left out entirely when null, unlike busy status and sensitivity, which have defaults.
     */
    private void serializeMeetingStatus(CaptureBuffer s, Integer ms) throws IOException {
        // MeetingStatus
        if (ms != null) {
            s.data(280, String.valueOf(ms));
        }
    }

    /**
     * null becomes "2"; any other value is written as is, so 0 becomes "0".
     */
    private void serializeBusyStatus(CaptureBuffer s, Integer bs) throws IOException {
        // Default to Busy
        s.data(269, Integer.toString(bs==null ? 2 : bs));
    }

    private void serializeReminder(CaptureBuffer s, Integer reminder) throws IOException {
        // Reminder
        if (reminder != null) {
            s.data(292, String.valueOf(reminder));
        }
    }

    private void serializeCalendarBody(CaptureBuffer s, String body) throws IOException {
        // For 12.0 a null or empty body still produces the wrapper with empty text, so a body
        // element is always present.
        if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
            // Body is wrapped in a body-properties element with type 1
            s.start(1098);
            s.data(1094, "1");
            s.data(1099, body == null ? "" : body);
            s.end();
        } else {
            // For 2.5 a null or empty body becomes a single CRLF, and any other text passes
            // through Utility.replaceBareLfWithCrlf before being written under 267.
            if (body == null || body.length() == 0) {
                body = "\r\n";
            } else {
                body = Utility.replaceBareLfWithCrlf(body);
            }
            s.data(267, body);
        }
    }

    /**
     * Always written, with null becoming 0. This uses the data overload that takes a number, while
     * most other calls pass strings.
     */
    private void serializeSensitivity(CaptureBuffer s, Integer sen) throws IOException {
        // Sensitivity; default to 0
        s.data(293, sen != null ? sen : 0);
    }

    /**
     * An empty or null title is sent as "" only for 12.0; on 2.5 the subject element is left out.
     */
    private void serializeSubject(CaptureBuffer s, String title) throws IOException {
        if (title != null && title.length() > 0) {
            s.data(294, title);
        } else if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE){
            // Provide a blank subject for 2007 and later
            s.data(294, "");
        }
    }

    /**
     * A null or empty location is never sent, and only 2.5 output gets the line-ending conversion.
     */
    private void serializeLocation(CaptureBuffer s, String loc) throws IOException {
        if (loc != null && loc.length() > 0) {
            if (mProtocolVersion < SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
                loc = Utility.replaceBareLfWithCrlf(loc);
            }
            s.data(279, loc);
        }
    }

    /**
     * Start, end and stamp are written only when the exception has its own start time; otherwise
     * none of the three appear. As in doSendEvent, the end defaults to start plus one hour and
     * all-day times use the JVM default zone.
     */
    private void serializeExceptionStartEndTime(CaptureBuffer s, EasCalendarException ce,
            boolean allDayEvent) throws IOException {
        // Start and end times
        if (ce.getStartTime() != null) {
            long startTime = ce.getStartTime();
            long endTime = startTime + HOURS;
            if (ce.getEndTime() != null) {
                endTime = ce.getEndTime();
            }
            if (allDayEvent) {
                TimeZone tz = TimeZone.getDefault();
                startTime = CalendarUtilities.getLocalAllDayCalendarTime(startTime, tz);
                endTime = CalendarUtilities.getLocalAllDayCalendarTime(endTime, tz);
            }
            s.data(295, CalendarUtilities.millisToEasDateTime(startTime));
            s.data(274, CalendarUtilities.millisToEasDateTime(endTime));
            s.data(273, CalendarUtilities.millisToEasDateTime(System.currentTimeMillis()));
        }
    }

    /**
     * Only an Integer equal to 1 counts as all-day, so null, 0 or 2 all write "0" and return
     * false.
     */
    private boolean serializeAllDayFlag(CaptureBuffer s, Integer aDay)
            throws IOException {
        // The flag is always sent, even when it's 0
        boolean allDayEvent = Integer.valueOf(1).equals(aDay);
        s.data(262, allDayEvent ? "1" : "0");
        return allDayEvent;
    }

    private void serializeExceptionStartTime(CaptureBuffer s, EasCalendarException ce)
            throws IOException {
        // The original start time is written only when it is set.
        Long originalTime = ce.getExceptionStartTime();
        if (originalTime != null) {
            s.data(278,
                    CalendarUtilities.millisToEasDateTime(originalTime));
        }
    }

    private void serializeExceptionDeletedFlag(CaptureBuffer s, EasCalendarException ce)
            throws IOException {
        // Deleted (1) or canceled (event status 5) exceptions are flagged as deleted
        boolean deleted = Integer.valueOf(1).equals(ce.getDeleted());
        // For example, deleted null with event status 5 writes "1", while deleted 0 with status 3
        // writes "0".
        boolean canceled = Integer.valueOf(5)
                .equals(ce.getEventStatus());
        s.data(277, deleted || canceled ? "1" : "0");
    }

    private void sendAttendees(EasCalendarEvent event, CaptureBuffer s) throws IOException {
        Iterable<EasAttendee> attendees = event.getAttendees();
        // Nothing is written when there are no attendees; the hasNext check keeps an empty 263
        // wrapper from being opened.
        if (attendees != null && attendees.iterator().hasNext()) {
            s.start(263);
            for (EasAttendee attendee: attendees) {
                s.start(264);
                String email = attendee.getEmail();
                String name = attendee.getName();
                // A missing name falls back to the email, so an attendee with only an email sends
                // it in both tags. If both are missing, null is passed for both.
                if (name == null || name.length() == 0) {
                    name = email;
                }
                s.data(266, name);
                s.data(265, email);
                // Status is only sent for 2007 and later
                Integer status = attendee.getStatus();
                if (status != null && mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
                    s.data(297, status);
                }
                // When the type is unset, 12.0 output sends "1" and 2.5 output sends no type at
                // all.
                Integer type = attendee.getType();
                if (type != null) {
                    s.data(298, type);
                } else if (mProtocolVersion >= SUPPORTED_PROTOCOL_EX2007_DOUBLE) {
                    s.data(298, "1");
                }
                s.end();
            }
            s.end();
        }
    }
}
