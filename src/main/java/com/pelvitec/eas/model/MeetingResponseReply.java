package com.pelvitec.eas.model;

/**
 * One response-entry for response to MeetingResponse request.
 */
public class MeetingResponseReply extends PropertyItem {

    public void setStatus(Integer status) {
        setProperty(STATUS, status);
    }


    public void setRequestId(String requestId) {
        this.setProperty(REQUEST_ID, requestId);
    }

    /**
     * Returns string-representation of a this object.
     * 
     * @return string-representation of a this object.
     */
    @Override
    public String toString() {
        // Wraps the properties printed by PropertyItem between start and end banner lines.
        StringBuilder result = new StringBuilder();
        result.append("=========START Response to MeetingResponse request =======\n")
              .append(super.toString())
              .append("=========END Response to MeetingResponse request   =======\n");
        return result.toString();
    }

    public Integer getStatus() {
        return getInteger(STATUS);
    }
    public String getRequestId() {
        return getString(REQUEST_ID);
    }

    /**
     * The CalendarId that the server gives the calendar item of an accepted or tentative meeting.
     */
    public void setMessage(String calendarId) {
        setProperty(MESSAGE_ID, calendarId);
    }

    public String getItemId() {
        return getString(MESSAGE_ID);
    }

}
