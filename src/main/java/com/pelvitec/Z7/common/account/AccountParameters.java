/*
 * Holds a set of account settings and writes it into an Android Parcel, so it can be passed
 * between components or processes. Every field is a nullable boxed value, so a caller can send
 * only the settings it sets; each of the two shorter constructors leaves the other group null.
 * writeToParcel writes the fields in a fixed order and encodes null numbers and flags as -1.
 * AccountParametersCreator must read them back in that same order.
 */
package com.pelvitec.Z7.common.account;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountParameters implements Parcelable
{
	public final String nickname;
	/**
	 * Null means unset. A real value of -1 cannot be told apart from null after parceling, because
	 * -1 is the null marker on both sides.
	 */
	public final Integer truncationDays;
	public final Integer truncationSize;
	public final Boolean loginAutomatically;
	public final Boolean savePassword;
	public final Boolean signinInvisible;
	public final String autosyncMode;
	public final String autosyncInterval;
	
	public AccountParameters(String nickname, Integer truncationDays, Integer truncationSize, Boolean loginAutomatically, Boolean savePassword, Boolean signinInvisible, String autosyncMode, String autosyncInterval)
	{
		this.nickname = nickname;
		this.truncationDays = truncationDays;
		this.truncationSize = truncationSize;
		this.loginAutomatically = loginAutomatically;
		this.savePassword = savePassword;
		this.signinInvisible = signinInvisible;
		this.autosyncMode = autosyncMode;
		this.autosyncInterval = autosyncInterval;
	}
	
	/**
	 * Sets only the three sign-in flags; nickname, both truncation values and both autosync
	 * strings stay null.
	 */
	public AccountParameters(Boolean loginAutomatically, Boolean savePassword, Boolean signinInvisible)
	{
		this.nickname = null;
		this.truncationDays = null;
		this.truncationSize = null;
		this.loginAutomatically = loginAutomatically;
		this.savePassword = savePassword;
		this.signinInvisible = signinInvisible;
		this.autosyncMode = null;
		this.autosyncInterval = null;
	}
	
	/**
	 * Sets only nickname, truncation and autosync values; the three sign-in flags stay null.
	 */
	public AccountParameters(String nickname, Integer truncationDays, Integer truncationSize, String autosyncMode, String autosyncInterval)
	{
		this.nickname = nickname;
		this.truncationDays = truncationDays;
		this.truncationSize = truncationSize;
		this.loginAutomatically = null;
		this.savePassword = null;
		this.signinInvisible = null;
		this.autosyncMode = autosyncMode;
		this.autosyncInterval = autosyncInterval;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Skips null values, so toString lists only the fields that were set. Entries are joined with
	 * no separator: nickname "a" and truncationDays 3 give "nickname: atruncationDays: 3".
	 */
	private void appendField(StringBuffer sb, String name, Object value)
	{
		if (value != null)
			sb.append(name).append(value);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		appendField(sb, "nickname: ", nickname);
		appendField(sb, "truncationDays: ", truncationDays);
		appendField(sb, "truncationSize: ", truncationSize);
		appendField(sb, "loginAutomatically: ", loginAutomatically);
		appendField(sb, "savePassword: ", savePassword);
		appendField(sb, "signinInvisible: ", signinInvisible);
		// These two labels have no colon or space, so a mode of "x" prints as "autosyncModex".
		appendField(sb, "autosyncMode", autosyncMode);
		appendField(sb, "autosyncInterval", autosyncInterval);
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(nickname);
		// -1 stands for null here, which is why an Integer holding -1 is read back as null.
		dest.writeInt(truncationDays == null ? -1 : truncationDays.intValue());
		dest.writeInt(truncationSize == null ? -1 : truncationSize.intValue());

		// Each Boolean is written as 1 for true, 0 for false and -1 for null; for example,
		// savePassword false writes 0, which is read back as Boolean.FALSE.
		dest.writeInt(loginAutomatically == null ? -1 : (loginAutomatically.booleanValue() ? 1 : 0));
		dest.writeInt(savePassword == null ? -1 : (savePassword.booleanValue() ? 1 : 0));
		dest.writeInt(signinInvisible == null ? -1 : (signinInvisible.booleanValue() ? 1 : 0));
		
		dest.writeString(autosyncMode);
		dest.writeString(autosyncInterval);
	}

	/**
	 * Android finds this static field by name to rebuild instances from a Parcel; the work is done
	 * by AccountParametersCreator.
	 */
	public static final Parcelable.Creator CREATOR = new AccountParametersCreator();
}
