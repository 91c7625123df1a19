package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filter that a client registers with its callback: the engine's CallbackHandler asks it about
 * each message's client id (message.what) before delivering. Client id 0 reaches every client.
 */
public class Z7CallbackFilter implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new CallbackFilterCreator();

	private final int clientId;

	public Z7CallbackFilter(int clientId)
	{
		this.clientId = clientId;
	}

	public Z7CallbackFilter(Parcel in)
	{
		this(in.readInt());
	}

	public boolean accepts(int what)
	{
		return what == 0 || what == clientId;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(clientId);
	}
}
