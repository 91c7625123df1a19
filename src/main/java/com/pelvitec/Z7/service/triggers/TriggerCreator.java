package com.pelvitec.Z7.service.triggers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Manages recreating the {@link Trigger} object at the client-side.
 */
final class TriggerCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in) {
        return readFromParcel(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newTriggerArray(size);
    }

    /**
     * Three ints are read in the order the Trigger constructor takes them. The side that writes
     * the Trigger must use that same order.
     */
    public Trigger readFromParcel(Parcel in) {
        return new Trigger(in.readInt(), in.readInt(), in.readInt());
    }

    public Trigger[] newTriggerArray(int size) {
        return new Trigger[size];
    }
}
