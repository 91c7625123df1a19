/*
 * Rebuilds a Resource from a Parcel by reading a type string, a timestamp, a URI string and a
 * second timestamp, in that order. A timestamp of -1 or below comes back as a null Date, any other
 * value as the Date for those milliseconds.
 */
package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

final class ResourceCreator implements Parcelable.Creator {

    public Resource readFromParcel(Parcel in) {
        // Reads must follow the exact order and types the writer used, or every later field is
        // read from the wrong position.
        String resourceType = in.readString();

        long timestamp = in.readLong();
        Date lastModified = null;
        
        // For example 0 gives the epoch Date, while -1 gives null.
        if(timestamp > -1)
        {
            lastModified = new Date(timestamp);
        }
        
        String uri = in.readString();
        
        timestamp = in.readLong();
        Date uriLastModified = null;
        
        if(timestamp > -1)
        {
            uriLastModified = new Date(timestamp);
        }
        
        return new Resource(resourceType, lastModified, uri, uriLastModified);
    }

    public Resource[] newTypedArray(int size) { return new Resource[size]; }

    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTypedArray(size);
    }

}
