package com.pelvitec.Z7.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for two flags, push and pull. Both cross process boundaries together as one
 * boolean array.
 */
public final class FolderSyncSettings implements Parcelable
{

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order written here, push then pull, must match the indices read back in the Parcel
		// constructor.
		dest.writeBooleanArray(new boolean[] { this.pushEnabled, this.pullEnabled });

	}

	public FolderSyncSettings(Parcel in)
	{
		// The length must equal the two elements written by writeToParcel.
		boolean[] isEnabled = new boolean[2];
		in.readBooleanArray(isEnabled);
		this.pushEnabled = isEnabled[0];
		this.pullEnabled = isEnabled[1];
	}

	/**
	 * This field should be a part of a Parcelable implementation.
	 */
	public static final Parcelable.Creator CREATOR = new FolderSyncSettingsCreator();

	private boolean pushEnabled;
	private boolean pullEnabled;
}
