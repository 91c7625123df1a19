package com.pelvitec.Z7.common.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A resource of a service provider (logo, settings file...): its type, when it last changed, and
 * where to fetch it.
 */
public class Resource implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ResourceCreator();

    private final String resourceType;
    private final Date lastModified;
    private final String uri;
    private final Date uriLastModified;

    public Resource(String resourceType, Date lastModified, String uri, Date uriLastModified) {
        this.resourceType = resourceType;
        this.lastModified = lastModified;
        this.uri = uri;
        this.uriLastModified = uriLastModified;
    }

    public String getResourceType() {
        return resourceType;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getUri() {
        return uri;
    }

    public Date getUriLastModified() {
        return uriLastModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing date is written as -1, as ResourceCreator reads it.
        dest.writeString(resourceType);
        dest.writeLong(lastModified != null ? lastModified.getTime() : -1);
        dest.writeString(uri);
        dest.writeLong(uriLastModified != null ? uriLastModified.getTime() : -1);
    }
}
