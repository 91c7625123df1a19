package com.pelvitec.Z7.common;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The columns of an attachment (file_name, size, uri, mime_type...) that a client adds to a draft.
 */
public class Z7AttachmentInfo implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new AttachmentInfoCreator();

	public ContentValues values = new ContentValues();

	public Z7AttachmentInfo()
	{
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(values, flags);
	}
}
