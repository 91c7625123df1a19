package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

final class ServiceCallbackCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel in)
	{
		return new Z7ServiceCallback(in);
	}

	public Object[] newArray(int size)
	{
		return new Z7ServiceCallback[size];
	}
}
