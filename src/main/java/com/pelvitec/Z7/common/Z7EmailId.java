package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies one email across processes: its account, its folder and its id.
 */
public class Z7EmailId implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new EmailIdCreator();

	private final int accountId;
	private final int folderId;
	private final long id;

	public Z7EmailId(int accountId, int folderId, long id)
	{
		this.accountId = accountId;
		this.folderId = folderId;
		this.id = id;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public int getFolderId()
	{
		return folderId;
	}

	public long getId()
	{
		return id;
	}

	public long getEmailId()
	{
		return id;
	}

	public long getMessageId()
	{
		return id;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		// Same order that EmailIdCreator reads: int, int, long.
		dest.writeInt(accountId);
		dest.writeInt(folderId);
		dest.writeLong(id);
	}

	@Override
	public String toString()
	{
		return "[" + accountId + "," + folderId + "," + id + "]";
	}
}
