package com.pelvitec.Z7.app.notification;

/**
 * Enumeration of the different types of notifications we send.
 */
public enum NotificationType {
    DEFAULT,
    
    /** Presents a number-worthy notification in the NB. */
    NEW_EMAIL(true),
    EMAIL_SEND_FAILED,
    NEW_CHAT,
    UPDATE_AVAILABLE,
    DOWNLOADING,
    UPLOADING,
    RELOGIN_REQUIRED;
    
    /**
     * Only NEW_EMAIL is built with true. Every other constant goes through the no-argument
     * constructor and is false. An alerting type starts at number 1 and has its stored count added
     * by the manager.
     */
    private boolean alerting;
    
    /**
     * @see #NotificationType(boolean)
     */
    NotificationType() {
        this(false);
    }
    
    /**
     * Constructs a Type enum.
     */
    NotificationType(boolean alerting) {
        this.alerting = alerting;
    }

    /**
     * Checks if this type of notification has an additive effect on the
     * notification number. 
     * 
     * @return whether this type will influence the number.
     */
    public boolean getAlerting() {
        return alerting;
    }
}
