/*
 * Rebuilds UpdateFoldersResponse objects and arrays from parcels on the binder callback path.
 */
package com.pelvitec.Z7.common.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class UpdateFoldersResponseCreator implements Parcelable.Creator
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

    public UpdateFoldersResponse readFromParcel(final Parcel parcel)
    {
        final ClassLoader loader = getClass().getClassLoader();

        // Reads one byte, where 0 gives false and any other value gives true, so the writer must
        // put exactly one byte at this position.
        final Boolean success = parcel.readByte() != 0;

        return new UpdateFoldersResponse(success);
    }

    public UpdateFoldersResponse[] newArrayOf(final int size)
    {
        return new UpdateFoldersResponse[size];
    }
}
