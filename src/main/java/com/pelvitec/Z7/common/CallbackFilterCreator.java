/*
 * Parcelable creator for Z7CallbackFilter: the untyped methods forward to typed ones, and all
 * field reading is left to the Z7CallbackFilter parcel constructor.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

final class CallbackFilterCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel in)
	{
		return fromParcel(in);
	}

	public Object[] newArray(int size)
	{
		return createArray(size);
	}

	public Z7CallbackFilter fromParcel(Parcel in)
	{
		return new Z7CallbackFilter(in);
	}

	public Z7CallbackFilter[] createArray(int size)
	{
		return new Z7CallbackFilter[size];
	}
}
