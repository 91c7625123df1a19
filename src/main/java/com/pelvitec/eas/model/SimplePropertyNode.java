package com.pelvitec.eas.model;

/**
 * A property node without additional properties.
 */
public class SimplePropertyNode extends PropertyNode {
}
