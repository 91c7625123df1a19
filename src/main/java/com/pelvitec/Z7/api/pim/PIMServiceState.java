/*
 * Holds the three raw states read by getServiceStates and classifies each through the same three
 * helpers. The classes overlap: a value is available unless it is -1, enabled only at 1, and in
 * error at 2 or 3, so 2 reads as available and in error but not enabled.
 */
package com.pelvitec.Z7.api.pim;

public class PIMServiceState {
    private final int contactServiceState;
    private final int calendarServiceState;
    private final int emailServiceState;

    PIMServiceState(int contactServiceState, int calendarServiceState, int emailServiceState) {
        this.contactServiceState = contactServiceState;
        this.calendarServiceState = calendarServiceState;
        this.emailServiceState = emailServiceState;
    }
    
    /**
     * Any value other than -1 counts, including 0, 2 and 3.
     */
    private static boolean isAvailableState(int serviceState) {
        return serviceState != -1;
    }
    
    private static boolean isEnabledState(int serviceState) {
        return serviceState == 1;
    }
    
    /**
     * Never true together with isEnabledState, since 1 is not an error value.
     */
    private static boolean isErrorState(int serviceState) {
        return serviceState == 3 || 
                serviceState == 2;
    }

    public boolean isCalendarSyncAvailable() {
        return isAvailableState(calendarServiceState);
    }
    
    public boolean isCalendarSyncEnabled() {
        return isEnabledState(calendarServiceState);
    }

    public boolean isCalendarSyncInErrorState() {
        return isErrorState(calendarServiceState);
    }

    public boolean isContactSyncAvailable() {
        return isAvailableState(contactServiceState);
    }

    public boolean isContactSyncEnabled() {
        return isEnabledState(contactServiceState);
    }

    public boolean isContactSyncInErrorState() {
        return isErrorState(contactServiceState);
    }

    public boolean isEmailSyncAvailable() {
        return isAvailableState(emailServiceState);
    }

    public boolean isEmailSyncEnabled() {
        return isEnabledState(emailServiceState);
    }

    public boolean isEmailSyncInErrorState() {
        return isErrorState(emailServiceState);
    }
}
