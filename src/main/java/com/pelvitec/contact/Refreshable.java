/*
 * Lets an object be told to refresh itself through a single no-argument method.
 */
package com.pelvitec.contact;

public interface Refreshable {
    public void refresh();
}
