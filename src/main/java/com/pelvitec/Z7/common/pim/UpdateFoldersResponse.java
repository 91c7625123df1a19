package com.pelvitec.Z7.common.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of a folder update: whether a folder sync was performed, so folders may have changed.
 */
public class UpdateFoldersResponse implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new UpdateFoldersResponseCreator();

    private final boolean result;

    public UpdateFoldersResponse(boolean result)
    {
        this.result = result;
    }

    public boolean getResult()
    {
        return result;
    }

    public boolean hasChanges()
    {
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // One byte, as UpdateFoldersResponseCreator reads it.
        dest.writeByte((byte) (result ? 1 : 0));
    }
}
