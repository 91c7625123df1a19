package com.pelvitec.contact;

/**
 * One-method contract; what refresh reloads is left to each implementer.
 */
public interface Refreshable {
    public void refresh();
}
