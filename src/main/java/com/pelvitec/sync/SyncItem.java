/*
 * Abstract item key whose type is 1 unless a subclass overrides getType.
 */
package com.pelvitec.sync;

public abstract class SyncItem extends ItemKey {

    public abstract boolean isValid();

    public short getType() {
        return 1;
    }
}
