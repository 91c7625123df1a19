package com.pelvitec.calendar;

import static org.junit.Assert.assertEquals;

import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.SyncKeyInfo;

import org.junit.Test;

/**
 * A meeting response sets the user's own attendee status on the event (as the calendar store's
 * respondToMeeting does); ActiveSync attendees often come with an address and no name.
 */
public class CalendarAttendeeTest {
    @Test
    public void responseStatusReachesAnAttendeeWithoutAName() {
        CalendarItem event = new CalendarItem();
        SyncKeyInfo carol = new SyncKeyInfo();
        carol.setName("Carol");
        carol.setEmail("carol@example.com");
        event.addAttendee(carol);
        SyncKeyInfo self = new SyncKeyInfo();
        self.setEmail("test@example.com");
        event.addAttendee(self);

        SyncKeyInfo accepted = event.getAttendee(1);
        accepted.setStatus(1);
        event.mergeAttendee(accepted);

        assertEquals(2, event.getAttendeeCount());
        assertEquals(1, event.getAttendee(1).getStatus());
        assertEquals("carol@example.com", event.getAttendee(0).getEmail());
    }
}
