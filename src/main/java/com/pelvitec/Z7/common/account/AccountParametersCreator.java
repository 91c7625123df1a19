/*
 * Rebuilds AccountParameters from a Parcel and creates typed arrays of it, acting as the Creator
 * that AccountParameters exposes as CREATOR.
 */
package com.pelvitec.Z7.common.account;

import android.os.Parcel;
import android.os.Parcelable;

final class AccountParametersCreator implements Parcelable.Creator
{
	@Override
	public Object createFromParcel(Parcel source)
	{
		return readParameters(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return createParametersArray(size);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: nickname, two truncation ints, three flag
	 * ints, then two autosync strings. A change to either side must be made to the other.
	 */
	public AccountParameters readParameters(Parcel source)
	{
		String nickname = source.readString();
		int valueInt = source.readInt();
		// -1 turns back into null; any other int is boxed as it is.
		Integer truncationDays = (valueInt == -1 ? null : Integer.valueOf(valueInt));
		valueInt = source.readInt();
		Integer truncationSize = (valueInt == -1 ? null : Integer.valueOf(valueInt));
		
		valueInt = source.readInt();
		// Any value other than -1 and 0 also reads as true, so 1 gives true and 0 gives false.
		Boolean loginAutomatically = (valueInt == -1 ? null : Boolean.valueOf(valueInt != 0));
		valueInt = source.readInt();
		Boolean savePassword = (valueInt == -1 ? null : Boolean.valueOf(valueInt != 0));
		valueInt = source.readInt();
		Boolean signinInvisible = (valueInt == -1 ? null : Boolean.valueOf(valueInt != 0));
		
		String autosyncMode = source.readString();
		String autosyncInterval = source.readString();
		
		return new AccountParameters(nickname, truncationDays, truncationSize, loginAutomatically, savePassword, signinInvisible, autosyncMode, autosyncInterval);
	}
	
	public AccountParameters[] createParametersArray(int size)
	{
		return new AccountParameters[size];
	}
}
