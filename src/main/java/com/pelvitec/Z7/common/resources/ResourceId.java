/*
 * Identifies a stored resource by uid, base id, content type, provisioning id, locale and
 * timestamp, and converts it between a database Cursor row, ContentValues and a Parcel. The Cursor
 * constructor and toContentValues use the same six column names, so a row read and written back
 * keeps its values. The timestamp is held as epoch milliseconds and turned into a new Date on each
 * read. ResourceIdCreator fills the package-private fields directly, so writeToParcel's order must
 * match it.
 */
package com.pelvitec.Z7.common.resources;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.common.contract.Resources;

import java.util.Date;

public class ResourceId implements Parcelable {

    
    String resourceUid;
    String resourceBaseId;
    String contentType;
    String provisioningId;
    String locale;
    /**
     * Epoch milliseconds; 0 both for a null Date given to the constructor and for the epoch
     * itself, so the two cannot be told apart later.
     */
    long lastModified;

    /**
     * Used only by ResourceIdCreator, which then sets each field from the Parcel.
     */
    ResourceId() {}

    public ResourceId(String resourceUid, String resourceBaseId, String contentType, String provisioningId, String locale, Date lastModified) {
        super();
        this.resourceUid = resourceUid;
        this.resourceBaseId = resourceBaseId;
        this.contentType = contentType;
        this.provisioningId = provisioningId;
        this.locale = locale;
        this.lastModified = lastModified!=null?lastModified.getTime():0;
    }

    public ResourceId(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of the six
        // columns, so queries must select all of them.
        this.resourceUid = cursor.getString(cursor.getColumnIndexOrThrow("resource_uid"));
        this.resourceBaseId = cursor.getString(cursor.getColumnIndexOrThrow("resource_base_id"));
        this.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
        this.provisioningId = cursor.getString(cursor.getColumnIndexOrThrow("provisioning_id"));
        this.locale = cursor.getString(cursor.getColumnIndexOrThrow("locale"));
        this.lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
    }

    public Uri getResourceUri()
    {
        // The URI is Resources.resourcesUri with the base id appended as one more path segment.
        Uri.Builder builder = Resources.resourcesUri.buildUpon();
        builder.appendPath(resourceBaseId);
        return builder.build();
    }
    
    
    public String getResourceUid() {
        return resourceUid;
    }

    public String getResourceBaseId() {
        return resourceBaseId;
    }

    public String getProvisioningId() {
        return provisioningId;
    }
    
    public String getContentType() {
        return contentType;
    }

    public String getLocale() {
        return locale;
    }

    public Date getLastModified() {
        // A fresh Date each call, so callers changing it do not alter this object.
        return new Date(lastModified);
    }
    
    // The names the engine's resource store and mapper call these by.
    public Uri getUri() {
        return getResourceUri();
    }

    public String getUid() {
        return getResourceUid();
    }

    public String getUniqueId() {
        return getResourceUid();
    }

    public String getBaseId() {
        return getResourceBaseId();
    }

    public Date getTimestamp() {
        return getLastModified();
    }

    public Date getLastModifiedTimestamp() {
        return getLastModified();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("resource_uid", resourceUid);
        values.put("resource_base_id", resourceBaseId);
        values.put("content_type", contentType);
        values.put("provisioning_id", provisioningId);
        values.put("locale", locale);
        // Stored as the raw millisecond long, the same form the Cursor constructor reads with
        // getLong.
        values.put("timestamp", lastModified);
        return values;
    }

    public static final Parcelable.Creator CREATOR = new ResourceIdCreator();
        
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the order ResourceIdCreator reads them; both must change together.
        dest.writeString(resourceUid);
        dest.writeString(resourceBaseId);
        dest.writeString(contentType);
        dest.writeString(provisioningId);
        dest.writeString(locale);
        dest.writeLong(lastModified);
    }


    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        return 
                ("Z7Resource[" +
                        "resourceUniqueId=" + resourceUid +
                        "|resourceBaseId=" + resourceBaseId +
                        "|contentType=" + contentType +
                        "|provisioningId=" + provisioningId +
                        "|locale=" + locale +
                        "|lastModified=" + lastModified +
                 "]");
    }
}
