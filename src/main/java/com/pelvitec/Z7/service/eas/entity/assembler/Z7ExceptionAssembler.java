/*
 * Converts single occurrences of a recurring event between EAS exceptions and Z7Appointment. It
 * reuses the base field copy of Z7AppointmentAssembler and keys each occurrence by a recurrence id
 * taken from the exception start time.
 */
package com.pelvitec.Z7.service.eas.entity.assembler;

import com.pelvitec.eas.protocol.entity.calendar.EasCalendarException;
import com.pelvitec.sync.Z7Appointment;

import java.util.Date;

public class Z7ExceptionAssembler
{
	public Z7ExceptionAssembler()
	{
	    
	}
	
	public static void buildZ7Exception(EasCalendarException src, Z7Appointment target)
	{
	    // getting the base appointment data first.
	    Z7AppointmentAssembler.buildBaseAppointment(src, target);

	    // Participants come from the parent event, not from the exception itself.
	    Z7AppointmentAssembler.buildZ7Participants(src.getCalendarEvent(), target);
	    
        Long id = src.getExceptionStartTime();
        if (id != null) target.setRecurrenceId(new Date(id.longValue()));
        
        // missing times are taken from the parent event
        if(target.getStartTime() == null)
        {
            // The parent's start and end times must be non-null here, or unboxing throws.
            target.setStartTime((new Date(src.getCalendarEvent().getStartTime().longValue())));
        }
        if(target.getEndTime() == null)
        {
            target.setEndTime((new Date(src.getCalendarEvent().getEndTime().longValue())));
        }
	    
	}
	
	public static void buildEasException(Z7Appointment src, EasCalendarException target)
	{
	    Z7AppointmentAssembler.buildBaseEvent(src, target);
	    // Mirrors buildZ7Exception by writing the recurrence id back as the exception start time.
	    Date id = src.getRecurrenceId();
	    if(id != null )
    	{
    	    target.setExceptionStartTime(id.getTime());
        }
	}
}
