/*
 * Rebuilds a MigrationInfoResponse from a Parcel by reading back a single list and passing it to
 * the constructor. The typed methods return concrete types and the untyped Creator overrides
 * delegate to them.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class MigrationInfoResponseCreator implements Parcelable.Creator {

    public MigrationInfoResponse readFromParcel(Parcel in) {
        ArrayList resources = new ArrayList();
        // The creator's class loader is given so readList can find the Parcelable classes of the
        // list items.
        in.readList(resources, getClass().getClassLoader());
        return new MigrationInfoResponse(resources);
    }

    public MigrationInfoResponse[] newTypedArray(int size) { return new MigrationInfoResponse[size]; }

    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTypedArray(size);
    }

}
