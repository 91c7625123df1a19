/*
 * Rebuilds a ConnectorsResponse by reading the two lists in the order writeToParcel wrote them.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class ConnectorsResponseCreator implements Parcelable.Creator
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

    public ConnectorsResponse readFromParcel(final Parcel parcel) 
    {
        // This class loader resolves any Parcelable elements in the lists. The constructor then
        // copies both lists again.
        final ClassLoader loader = getClass().getClassLoader();

        final ArrayList connectors = parcel.readArrayList(loader);
        final ArrayList alternates = parcel.readArrayList(loader);

        return new ConnectorsResponse(connectors, alternates);
    }

    public ConnectorsResponse[] newArrayOf(final int size)
    {
        return new ConnectorsResponse[size];
    }
}
