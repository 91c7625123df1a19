/*
 * Converts one exception of a recurring event to and from a child CalendarItem, for
 * AppointmentConverter's sub-item encoding and exception decoding. Both directions reuse
 * AppointmentConverter's common-field code, and encodeRecord also adds the parent event's
 * organizer, attendees and times.
 */
package com.pelvitec.Z7.service.eas.convert;

import com.pelvitec.eas.calendar.EventException;
import com.pelvitec.sync.CalendarItem;

import java.util.Date;

public class ItemConverter
{

	public static void encodeRecord(EventException _ex, CalendarItem _item)
	{
		AppointmentConverter.encodeCommon(_ex, _item);
		/* Copy organizer and attendees from the parent event */
		AppointmentConverter.encodeAttendees(_ex.getParentEvent(), _item);

		Long value = _ex.getOriginalDate();
		if (value != null)
		{
			// The original date goes in the sync time slot, which encodeSubItems reads back as the
			// deleted date and decodeRecord restores.
			_item.setSyncTime(new Date(value.longValue()));
		}

		// A missing start or end falls back to the parent's, so the parent's times must then be
		// set.
		if (_item.getStartTime() == null)
		{
			_item.setStartTime(new Date(_ex.getParentEvent().getStartTime().longValue()));
		}

		if (_item.getEndTime() == null)
		{
			_item.setEndTime(new Date(_ex.getParentEvent().getEndTime().longValue()));
		}

	}

	public static void decodeRecord(CalendarItem _item, EventException _ex)
	{

		AppointmentConverter.decodeCommon(_item, _ex);

		Date sync = _item.getSyncTime();
		if (sync != null)
		{
			_ex.setOriginalDate(Long.valueOf(sync.getTime()));
		}
	}

}
