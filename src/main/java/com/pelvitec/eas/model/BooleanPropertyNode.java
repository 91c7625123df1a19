package com.pelvitec.eas.model;

/**
 * A node to hold boolean properties.
 */
public class BooleanPropertyNode extends PropertyItem {

    /**
     * Holds flags and one int; each getter supplies its default when the property is absent.
     */
    public BooleanPropertyNode() {
        super();
    }

    public BooleanPropertyNode(String key) {
        super(key);
    }
    
    /**
     * Reads the WBXML_ENABLED property
     */
    public boolean isWbxmlEnabled() {
        // An absent property reads as false; use isFlagSet to tell absent from explicitly false.
        return getBooleanProperty(WBXML_ENABLED, false);
    }
    
    /**
     * Returns whether the WBXML_ENABLED property is set.
     */
    public boolean isFlagSet() {
        return hasProperty(WBXML_ENABLED);
    }

    /**
     * Sets the WBXML_ENABLED property
     */
    public void setWbxmlEnabled(Boolean isWbxmlEnabled) {
    	setProperty(WBXML_ENABLED, isWbxmlEnabled);
    }
    
    /**
     * Returns whether the ENABLED_X property is set.
     */
    public boolean isFlagSetX() {
        return hasProperty(ENABLED_X);
    }
    
    /**
     * Reads the ENABLED_X property
     */
    public boolean isEnabledX() {
        return getBooleanProperty(ENABLED_X, false);
    }

    /**
     * Sets the ENABLED_X property
     */
    public void setFlagX(Boolean isEnabledX) {
        setProperty(ENABLED_X, isEnabledX);
    }
  
    /**
     * Reads the INT_VALUE property
     */
    public int getIntValue() {
        // Defaults to 1, not 0, when INT_VALUE is absent.
        return getIntProperty(INT_VALUE, 1);
    }

    /**
     * Sets the INT_VALUE property
     */
    public void setIntValue(int value) {
        // The int is boxed before storage, so this property is never set to null here.
        setProperty(INT_VALUE, Integer.valueOf(value));
    }
  

    /**
     * Reads the ENABLED_Y property
     */
    public boolean isEnabledY() {
        // An absent property reads as false. There is no presence check for ENABLED_Y.
        return getBooleanProperty(ENABLED_Y, false);
    }

    /**
     * Sets the ENABLED_Y property
     */
    public void setFlagY(Boolean isEnabledY) {
        setProperty(ENABLED_Y, isEnabledY);
    }
}
