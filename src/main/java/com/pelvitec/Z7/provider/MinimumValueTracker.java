/*
 * Keeps the smallest int passed to update, using -1 as the empty marker, so storing -1 later reads
 * as no value.
 */
package com.pelvitec.Z7.provider;

class MinimumValueTracker {
    private int value = -1;
    
    /**
     * Update method, stores only the
     * smallest value
     */
    public void update(int value) {
        if(!hasValue() || value < this.value) {
            this.value = value;
        }
    }
    
    public int getValue() {
        return value;
    }
    
    public boolean hasValue() {
        return value != -1;
    }
}
