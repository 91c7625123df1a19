/*
 * Rebuilds a ResourceId from a Parcel through its no-argument constructor, setting the five
 * strings and the millisecond timestamp in the order ResourceId.writeToParcel writes them. Because
 * the fields are package-private, this class must stay in the same package as ResourceId.
 */
package com.pelvitec.Z7.common.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class ResourceIdCreator implements Parcelable.Creator {

    public ResourceId readFromParcel(Parcel in) {
        ResourceId resourceId = new ResourceId();
        resourceId.resourceUid = in.readString();
        resourceId.resourceBaseId = in.readString();
        resourceId.contentType = in.readString();
        resourceId.provisioningId = in.readString();
        resourceId.locale = in.readString();
        // The raw long is kept as is, so 0 still reads back as the epoch rather than null.
        resourceId.lastModified = in.readLong();
        return resourceId;
    }

    public ResourceId[] newTypedArray(int size) { return new ResourceId[size]; }

    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTypedArray(size);
    }

}
