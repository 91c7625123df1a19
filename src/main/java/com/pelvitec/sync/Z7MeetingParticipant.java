/*
 * Represents a meeting participant as an IntArrayMap keyed by calendar-participant constants from
 * Z7Constants, holding display name, email address, role, participant type and status. Every
 * setter stores its value with put and returns Z7_OK. The role, type and status getters pass
 * OTHER, UNKNOWN and NONE as the default to getInt, and the has methods report whether a key is
 * actually present. applyUpdates and copyAttendeeData merge one participant into another, while
 * equals, isEqualsByEmail and isValidObject compare or check the stored fields.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;

public class Z7MeetingParticipant extends IntArrayMap {

    /**
     * Participant type codes run 0 to 4; UNKNOWN is the default passed by getParticipantType.
     */
    public static final int Z7_PARTICIPANT_TYPE_USER           = 0;
    public static final int Z7_PARTICIPANT_TYPE_GROUP = 1;
    public static final int Z7_PARTICIPANT_TYPE_RESOURCE       = 2;
    public static final int Z7_PARTICIPANT_TYPE_ROOM           = 3;
    public static final int Z7_PARTICIPANT_TYPE_UNKNOWN        = 4;

    /**
     * Role codes run 0 to 3; OTHER is the default passed by getRole.
     */
    public static final int Z7_PARTICIPANT_ROLE_ORGANIZER           = 0;
    public static final int Z7_PARTICIPANT_ROLE_REQUIRED_ATTENDEE   = 1;
    public static final int Z7_PARTICIPANT_ROLE_OPTIONAL_ATTENDEE   = 2;
    public static final int Z7_PARTICIPANT_ROLE_OTHER               = 3;

    /**
     * Status codes run 0 to 4; NONE is the default passed by getStatus.
     */
    public static final int Z7_PARTICIPANT_STATUS_NONE           = 0;
    public static final int Z7_PARTICIPANT_STATUS_ACCEPTED       = 1;
    public static final int Z7_PARTICIPANT_STATUS_DECLINED       = 2;
    public static final int Z7_PARTICIPANT_STATUS_TENTATIVE      = 3;
    public static final int Z7_PARTICIPANT_STATUS_DELEGATED      = 4;

    public Z7MeetingParticipant() {
        super();
    }

    public Z7MeetingParticipant(IntArrayMap map) {
        super(map);
    }

    public Result setDisplayName(String displayName) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME, 
            displayName);
        return Result.Z7_OK;
    }

    public String getDisplayName() {
        return (String)get(Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME);
    }

    public Result setEmailAddress(String emailAddress) { 
        put(Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS, 
            emailAddress);
        return Result.Z7_OK;
    }

    public String getEmailAddress() { 
        return (String)get(Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS);
    }

    public Result setRole(Integer role) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE, 
            role);
        return Result.Z7_OK;
    }

    public Integer getRole() {
        // Each call wraps the int in a new Integer, so compare results with equals, never with ==.
        return (new Integer(getInt(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE, 
			Z7MeetingParticipant.Z7_PARTICIPANT_ROLE_OTHER)));
    }

    public boolean hasRole() {
        return containsKey(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE);
    }

    public Result setParticipantType(Integer type) {
        put(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE, 
            type);
        return Result.Z7_OK;
    }

    public Integer getParticipantType() {
        return (new Integer(getInt(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE, 
			Z7MeetingParticipant.Z7_PARTICIPANT_TYPE_UNKNOWN)));
    }

    public boolean hasParticipantType() {
        return containsKey(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE);
    }

    public Result setStatus(Integer status) { 
        put(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS, 
            status);
        return Result.Z7_OK;
    }

    public Integer getStatus() {
        return (new Integer(getInt(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS, 
			Z7MeetingParticipant.Z7_PARTICIPANT_STATUS_NONE)));
    }

    public boolean hasStatus() {
        return containsKey(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS);
    }

    public Result applyUpdates(Z7MeetingParticipant updates) {
        // The display name is copied even when the updates hold none, whereas role, type and
        // status are copied only when their keys are present. The email address is left unchanged.
        setDisplayName(updates.getDisplayName());
        if (updates.hasRole()) {
            setRole(updates.getRole());
        }
        if (updates.hasParticipantType()) {
            setParticipantType(updates.getParticipantType());
        }
        if (updates.hasStatus()) {
            setStatus(updates.getStatus());
        }        
        return Result.Z7_OK;
    }
    
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (!(o instanceof Z7MeetingParticipant)) { 
            return isEqual;
        }

        Z7MeetingParticipant former = this;
        Z7MeetingParticipant latter = ((Z7MeetingParticipant) o);

        // Status is not compared, so participants that differ only in status are equal. This
        // participant's display name and email must be non-null, because equals is called on them.
        isEqual = ( former.getDisplayName().equals(latter.getDisplayName()) && 
                    former.getEmailAddress().equals(latter.getEmailAddress()) && 
                    former.getRole().equals(latter.getRole()) && 
                    former.getParticipantType().equals(latter.getParticipantType()) );

        return isEqual;
    }

    public boolean isValidObject() {
        boolean isValid = false;
        Object obj = null;

        // This test is true for every instance, so the result depends only on the checks below,
        // where each key may be absent or must hold the expected type.
        isValid = (this instanceof IntArrayMap);

        obj = this.get(Z7Constants.Z7_KEY_CALENDAR_PART_DISPLAY_NAME);
        isValid &= (obj == null || obj instanceof String);

        obj = this.get(Z7Constants.Z7_KEY_CALENDAR_PART_EMAIL_ADDRESS);
        isValid &= (obj == null || obj instanceof String);

        obj = this.get(Z7Constants.Z7_KEY_CALENDAR_PART_ROLE);
        isValid &= (obj == null || obj instanceof Integer);

        obj = this.get(Z7Constants.Z7_KEY_CALENDAR_PART_TYPE);
        isValid &= (obj == null || obj instanceof Integer);

        obj = this.get(Z7Constants.Z7_KEY_CALENDAR_PART_STATUS);
        isValid &= (obj == null || obj instanceof Integer);

        return isValid;
    }
    
    public boolean isEqualsByEmail(Z7MeetingParticipant obj) {        
        String email = obj.getEmailAddress();

        if (email != null) {
            // The emails are matched ignoring letter case; the result is false when the other
            // participant has no email.
            return email.equalsIgnoreCase(getEmailAddress());
        }

        return false;
    }    
    
    public void copyAttendeeData(Z7MeetingParticipant obj) {
        // Values come from obj's getters, so where obj lacks a key, whatever getInt gives for the
        // default is stored here; unlike applyUpdates, no has check is made.
        setRole(obj.getRole());
        setStatus(obj.getStatus());
        setParticipantType(obj.getParticipantType());
    }
}
