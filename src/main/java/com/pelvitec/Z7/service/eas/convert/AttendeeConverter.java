package com.pelvitec.Z7.service.eas.convert;

import com.pelvitec.eas.calendar.Attendee;
import com.pelvitec.eas.calendar.AttendeeType;
import com.pelvitec.sync.SyncKeyInfo;

public class AttendeeConverter
{

	/**
	 * Copies attendee data from a sync entry into an attendee.
	 *
	 * @param _attendee
	 *            the destination
	 */
	public static void encodeAttendee(SyncKeyInfo _entry, Attendee _attendee)
	{
		_attendee.setEmail(_entry.getKey());
		_attendee.setName(_entry.getTitle());

		// Only positions 1 and 2 set a response status; other values leave it unset.
		switch (_entry.getPosition())
		{
			case 1 :
				_attendee.setResponseStatus(Integer.valueOf(1));
				break;

			case 2 :
				_attendee.setResponseStatus(Integer.valueOf(2));
				break;

			default :
				break;
		}

		// Flags are unboxed, so null flags throw.
		_attendee.setAttendeeStatus(mapAttendeeType(_entry.getFlags().intValue()));
	}

	/**
	 * Copies attendee data from an attendee into a sync entry.
	 *
	 * @param _attendee
	 *            the source
	 */
	public static void decodeAttendee(Attendee _attendee, SyncKeyInfo _entry)
	{

		_entry.setKey(_attendee.getEmail() == null ? "" : _attendee.getEmail());
		_entry.setTitle(_attendee.getName() == null ? "" : _attendee.getName());

		// Organizers get position 0; others get their response 1 to 3, and any other response
		// leaves the position unset.
		if (_attendee.getAttendeeType() == AttendeeType.RELATIONSHIP_ORGANIZER)
		{
			_entry.setPosition(Integer.valueOf(0));
		}
		else
		{

			Integer response = _attendee.getResponseStatus();
			if (response != null)
			{
				switch (response.intValue())
				{
					case 1 :
						_entry.setPosition(Integer.valueOf(1));
						break;

					case 2 :
						_entry.setPosition(Integer.valueOf(2));
						break;

					case 3 :
						_entry.setPosition(Integer.valueOf(3));
						break;
					default :
						break;

				}

			}

		}

		Integer status = _attendee.getAttendeeStatus();
		if (status != null)
		{
			// This is the inverse of mapAttendeeType for statuses 0, 2, 3 and 4. Status 5 writes
			// flag 0, which decodes back as 0; other statuses leave the flags unset.
			switch (status.intValue())
			{
				case 0 :
					_entry.setFlags(Integer.valueOf(4));
					break;

				case 2 :
					_entry.setFlags(Integer.valueOf(3));
					break;

				case 3 :
					_entry.setFlags(Integer.valueOf(1));
					break;

				case 4 :
					_entry.setFlags(Integer.valueOf(2));
					break;

				case 5 :
					_entry.setFlags(Integer.valueOf(0));
					break;
			}
		}
	}

	/**
	 * Computes correct PIM attendeeStatus based on EAS state.
	 */
	public static int mapAttendeeType(int _status)
	{
		// Flag 1 maps to 3, 2 to 4, 3 to 2, anything else to 0.
		int status;

		switch (_status)
		{
			case 1 :
				status = 3;
				break;

			case 2 :
				status = 4;
				break;

			case 3 :
				status = 2;
				break;

			default :
				status = 0;
				break;

		}

		return status;
	}

}
