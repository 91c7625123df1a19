package com.pelvitec.Z7.common;

/**
 * Constants of calendar appointments: the meeting status values of Z7_KEY_CALENDAR_MEETING_STATUS.
 */
public interface Z7AppointmentConstants
{
    public static final int Z7_APPT_MEETING_STATUS_TENTATIVE = 5;
    public static final int Z7_APPT_MEETING_STATUS_ACCEPTED = 3;
    public static final int Z7_APPT_MEETING_STATUS_DECLINED = 4;
    public static final int Z7_APPT_MEETING_STATUS_CANCELLED = 6;
}
