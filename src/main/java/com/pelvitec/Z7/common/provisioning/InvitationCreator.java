/*
 * Rebuilds Invitation objects from parcels by reading fourteen values in a fixed order and passing
 * them to the Invitation constructor.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

final class InvitationCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(final Parcel parcel)
    {
        return readFromParcel(parcel);
    }

    @Override
    public Object[] newArray(final int size)
    {
        return newArrayOf(size);
    }

    public Invitation readFromParcel(final Parcel parcel)
    {
        // calId is the only long, so reading it as an int would shift every field after it.
        final long calId = parcel.readLong();
        final String organizer = parcel.readString();
        final String title = parcel.readString();
        final String location = parcel.readString();
        final String note = parcel.readString();
        // status travels as an int and is narrowed to short here, so values outside the short
        // range wrap; for example, 70000 becomes 4464.
        final short status = (short) parcel.readInt();
        final String uid = parcel.readString();
        final int sequence = parcel.readInt();
        final String timezone = parcel.readString();
        final int duration = parcel.readInt();
        final int startDate = parcel.readInt();
        final int endDate = parcel.readInt();
        final String recurrence = parcel.readString();
        // allDay is true for any nonzero int.
        final boolean allDay = parcel.readInt() != 0;

        return new Invitation(calId, organizer, title, location, note, 
                              status, uid, sequence, timezone, duration, startDate, endDate, 
                              recurrence, allDay);
    }

    public Invitation[] newArrayOf(final int size)
    {
        return new Invitation[size];
    }
}
