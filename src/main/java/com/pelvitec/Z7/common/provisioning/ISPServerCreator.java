/*
 * Rebuilds ISPServer objects and arrays from parcels for binder transfer.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class ISPServerCreator implements Parcelable.Creator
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

    public ISPServer readFromParcel(final Parcel parcel)
    {
        // Fields are read as id, domain, mx list and smtp. The writing side has to use the same
        // order and types, or every later field is misread.
        final int id = parcel.readInt();
        final String domain = parcel.readString();
        final ArrayList mx = parcel.readArrayList(getClass().getClassLoader());
        final String smtp = parcel.readString();
        return new ISPServer(id, domain, mx, smtp);
    }

    public ISPServer[] newArrayOf(final int size)
    {
        return new ISPServer[size];
    }
}
