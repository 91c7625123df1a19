/*
 * Shares two short values, 0 and 1, as non-final static fields.
 */
package com.pelvitec.sync;

public class SyncDefaults {
    public static short ZERO = 0;
    public static short ONE = 1;
}
