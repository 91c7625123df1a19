package com.pelvitec.eas.model;

/**
 * A property node without additional properties.
 */
public class SimplePropertyNode extends PropertyNode {

    /** Sets the server id of the item that a sync response reports on. */
    public void setValue(String value) {
        setServerId(value);
    }
}
