package com.pelvitec.Z7.service.eas.task;

/**
 * The Interface SyncCallback.
 */
public interface SyncCallback {
    
    /**
     * On complete.
     * 
     * @param override
     *            the override
     */
    public void onComplete(boolean override);
}
