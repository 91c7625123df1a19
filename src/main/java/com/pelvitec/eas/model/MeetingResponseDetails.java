package com.pelvitec.eas.model;

/**
 * Details for a meeting invite response.
 */
public class MeetingResponseDetails extends PropertyItem {
    /**
     * Returns a user's response.
     * 
     * @return a user's response (@see MeetingUserResponse) 
     */
    public MeetingUserResponse getUserResponse() {
        // Stores the enum itself, not its code, so a value stored under USER_RESPONSE must be a
        // MeetingUserResponse or the cast throws.
        return (MeetingUserResponse) getProperty(USER_RESPONSE);
    }
    
    /**
     * Returns the instanceId of the meeting.
     * 
     * @return the instanceId of a meeting
     */
    public String getInstanceId() {
        return getString(INSTANCE_ID);
    }
    
    /**
     * Returns the requestId for this meeting.
     * 
     * @return requestId for this meeting
     */
    public String getRequestId() {
        return getString(REQUEST_ID);
    }

    public void setInstanceId(String instanceId) {
        setProperty(INSTANCE_ID, instanceId);
    }
    public void setRequestId(String requestId) {
        setProperty(REQUEST_ID, requestId);
    }
    /**
     * Stores the enum object; use getCode where the numeric value is needed.
     */
    public void setUserResponse(MeetingUserResponse response) {
        setProperty(USER_RESPONSE, response);
    }
}
