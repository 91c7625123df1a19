package com.pelvitec.eas.calendar;

/**
 * Container for Exception appointment data.
 * <p>
 * Instances are created through {@link CalendarEvent#addException()} and keep
 * a reference to the master appointment (MA) they belong to.
 */
public class EventException
extends CalendarEventBase {
    // Pointer to the MA.
    private CalendarEvent parent;

    /**
     * Construct an EventException
     * 
     * @param masterAppointment
     *            Pointer to the MA that this exception maps to.
     */
    /*package*/ EventException(CalendarEvent masterAppointment) {
        // Throws NullPointerException if masterAppointment is null, because the name is read from
        // it before anything is stored. The constructor is package-private, so code outside the
        // package creates exceptions through CalendarEvent.addException.
        super(masterAppointment.getServerId());
        parent = masterAppointment;
    }

    /**
     * Returns the master passed at construction; the field is never reassigned.
     */
    public CalendarEvent getParentEvent() {
        return parent;
    }

    /**
     * Set the ORIGINAL DATE property for this Calendar Occurrence Event.
     * 
     * @param dateTime
     *            Original date value for this exception.
     */
    public void setOriginalDate(Long dateTime) {
        setProperty(ORIGINAL_DATE, dateTime);
    }

    public Long getOriginalDate() {
        return getLong(ORIGINAL_DATE);
    }

    /**
     * Set the type property for this Exception Event.
     * 
     * @param exceptionType
     *            Integer value indicating the type of exception this is
     *            relative to the parent event.
     */
    public void setExceptionType(Integer exceptionType) {
        setProperty(EXCEPTION_TYPE, exceptionType);
    }

    /**
     * Get the exception type value.
     * <p>
     * See setExceptionType for this value.
     * 
     * @return Integer value with actual exception type.
     */
    public Integer getExceptionType() {
        return getInteger(EXCEPTION_TYPE);
    }
}
