package com.pelvitec.Z7.shared;

/**
 * An interface that is used to receive notifications that certain events have occurred.
 */
public interface ChangeListener {
    /**
     * This method is called by the observed object to notify 
     * subscriber about the new value of the monitored field.
     *
     * @param isEnabled true if the field is enabled
     */
    public void onChanged(int id, boolean isEnabled);
}
