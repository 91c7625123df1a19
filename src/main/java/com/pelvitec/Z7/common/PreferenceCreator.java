/*
 * Parcelable creator for Z7Preference: untyped methods forward to typed ones, and the Z7Preference
 * parcel constructor does all field reading.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

final class PreferenceCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel in)
	{
		return fromParcel(in);
	}

	public Object[] newArray(int size)
	{
		return createArray(size);
	}

	public Z7Preference fromParcel(Parcel in)
	{
		return new Z7Preference(in);
	}

	public Z7Preference[] createArray(int size)
	{
		return new Z7Preference[size];
	}
}
