/*
 * Reads a Connector back from a parcel in the exact order Connector.writeToParcel writes its
 * fields, then passes them to the full constructor.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class ConnectorCreator implements Parcelable.Creator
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

    public Connector readFromParcel(final Parcel parcel)
    {
        final String name = parcel.readString();
        final String server = parcel.readString();
        final Short port = (short) parcel.readInt();
        final int type = parcel.readInt();
        final String path = parcel.readString();
        final int flags = parcel.readInt();
        // The creator's own class loader resolves any Parcelable elements inside the hosts and
        // entries lists.
        final ClassLoader loader = getClass().getClassLoader();
        final ArrayList hosts = parcel.readArrayList(loader);
        final boolean secure = parcel.readInt() != 0;
        final String user = parcel.readString();
        final ArrayList entries = parcel.readArrayList(loader);
        // enabled is true only for a byte of exactly 1, while secure accepts any nonzero int.
        final boolean enabled = parcel.readByte() == 1;

        return new Connector(name, server, port, type, path, flags, hosts, secure, user, entries, enabled);
    }

    public Connector[] newArrayOf(final int size)
    {
        return new Connector[size];
    }
}
