package com.pelvitec.eas.model;

/**
 * A user-response to a meeting.
 */
public enum MeetingUserResponse {
    /**
     * A user accepts instance.
     */
    ACCEPTED ( 1 ),
    /**
     * A user tentatively accepts an instance.
     */
    TENTATIVE ( 2 ),
    /**
     * A user declines an instance.
     */
    DECLINED ( 3 );
    
    /**
     * Wire codes: 1 accepted, 2 tentative, 3 declined.
     */
    private int code;
    
    MeetingUserResponse ( int c ) {
        this.code = c;
    }
    /**
     * Returns an underlying integer-value.
     * 
     * @return underlying value of this response.
     */
    public Integer getCode () {
        // The int code is autoboxed, so this never returns null.
        return code;
    }
}
