/*
 * Rebuilds MigratedAccountInfo from a parcel by creating an empty instance and filling its
 * package-private fields in the order writeToParcel used.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

final class MigratedAccountInfoCreator implements Parcelable.Creator {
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

    public MigratedAccountInfo readFromParcel(final Parcel parcel)
    {
        MigratedAccountInfo obj = new MigratedAccountInfo();
        obj.email = parcel.readString();
        obj.accountType = parcel.readInt();
        obj.username = parcel.readString();
        // Only an int of exactly 1 gives true, which matches the 1 or 0 that writeToParcel writes.
        obj.secure = parcel.readInt() == 1;
        obj.incomingServer = parcel.readString();
        obj.outgoingServer = parcel.readString();
        obj.incomingPort = parcel.readInt();
        obj.allowInsecure = parcel.readInt() == 1;
        obj.password = parcel.readString();
        obj.retryCount = parcel.readInt();
        obj.notify = parcel.readInt() == 1;
        obj.syncContacts = parcel.readInt() == 1;
        obj.domain = parcel.readString();
        obj.syncCalendar = parcel.readInt() == 1;
        obj.token = parcel.readString();
        obj.clientId = parcel.readString();
        obj.clientSecret = parcel.readString();
        obj.maxMessages = parcel.readInt();
        obj.pageSize = parcel.readInt();
        obj.timeout = parcel.readInt();
        // folders is private, so it is read into a fresh ArrayList and passed through setFolders.
        // It must be read after timeout and before active to stay aligned.
        List<String> folders = new ArrayList<>();
        parcel.readStringList(folders);
        obj.setFolders(folders);
        // Every field after folders depends on readStringList consuming exactly the count and
        // strings that were written; otherwise active, priority and the rest are misread.
        obj.active = parcel.readInt() == 1;
        obj.priority = parcel.readInt();
        obj.version = parcel.readInt();
        obj.deleteOnServer = parcel.readInt() == 1;
        obj.retention = parcel.readInt();
        return obj;
    }

    public MigratedAccountInfo[] newArrayOf(final int size)
    {
        return new MigratedAccountInfo[size];
    }
}
