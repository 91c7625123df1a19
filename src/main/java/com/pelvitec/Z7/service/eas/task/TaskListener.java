package com.pelvitec.Z7.service.eas.task;

/**
 * The Interface TaskListener.
 */
public interface TaskListener {
    
    /**
     * Begin.
     */
    public void begin();
    
    /**
     * End.
     */
    public void end();
    
}
