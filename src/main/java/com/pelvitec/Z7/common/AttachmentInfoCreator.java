/*
 * Rebuilds Z7AttachmentInfo objects from a parcel for Android's Parcelable machinery, and the
 * untyped creator methods forward to typed ones.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

final class AttachmentInfoCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel in)
	{
		return fromParcel(in);
	}

	public Object[] newArray(int size)
	{
		return createArray(size);
	}

	public Z7AttachmentInfo fromParcel(Parcel in)
	{
		Z7AttachmentInfo data = new Z7AttachmentInfo();
		// Only the values field is restored, so the writer must have written exactly one
		// parcelable.
		data.values = in.readParcelable(getClass().getClassLoader());
		return data;
	}

	public Z7AttachmentInfo[] createArray(int size)
	{
		return new Z7AttachmentInfo[size];
	}
}
