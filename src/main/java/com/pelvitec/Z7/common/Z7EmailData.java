package com.pelvitec.Z7.common;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The columns of an email (draft) that a client hands to the engine, carried as ContentValues.
 */
public class Z7EmailData implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new EmailDataCreator();

	public ContentValues values;

	public Z7EmailData()
	{
		this(new ContentValues());
	}

	public Z7EmailData(ContentValues values)
	{
		this.values = values != null ? values : new ContentValues();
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
