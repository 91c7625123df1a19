/*
 * Parcelable creator that rebuilds Z7EmailId from a scope id, a folder id and a uid, and the
 * untyped creator methods forward to typed ones.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

final class EmailIdCreator implements Parcelable.Creator
{
	public Object createFromParcel(Parcel in)
	{
		return fromParcel(in);
	}

	public Object[] newArray(int size)
	{
		return createArray(size);
	}

	public Z7EmailId fromParcel(Parcel in)
	{
		// The read order of int, int, long must match the order the writer used.
		int scopeId = in.readInt();
		int folderId = in.readInt();
		long uid = in.readLong();

		return new Z7EmailId(scopeId, folderId, uid);
	}

	public Z7EmailId[] createArray(int size)
	{
		return new Z7EmailId[size];
	}
}
