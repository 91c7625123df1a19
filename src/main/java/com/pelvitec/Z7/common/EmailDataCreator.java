/*
 * Parcelable creator that rebuilds Z7EmailData from a single ContentValues read off the parcel,
 * and the untyped creator methods forward to typed ones.
 */
package com.pelvitec.Z7.common;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

final class EmailDataCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel in)
	{
		return fromParcel(in);
	}

	public Object[] newArray(int size)
	{
		return createArray(size);
	}

	public Z7EmailData fromParcel(Parcel in)
	{
		// The class loader of this creator resolves the parcelable type.
		ContentValues values = in.readParcelable(getClass().getClassLoader());
		return new Z7EmailData(values);
	}

	public Z7EmailData[] createArray(int size)
	{
		return new Z7EmailData[size];
	}
}
