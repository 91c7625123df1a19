/*
 * Wraps a Bundle as a parcelable callback message: the int under "what" identifies the kind of
 * callback, and optional ints such as account_id, error_code, token_id and ref_id ride alongside;
 * writeToParcel sends the whole Bundle and the Parcel constructor reads it back.
 */
package com.pelvitec.Z7.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.IntProvider;

public class Z7ServiceCallback implements Parcelable
{
	Bundle data;
	
	public static final Parcelable.Creator CREATOR = new ServiceCallbackCreator();
	
	public Z7ServiceCallback(IntProvider what)
	{
		this(what.count(), new Bundle());
	}
	
	public Z7ServiceCallback(final int what, final Bundle b)
	{
		// A null Bundle is replaced by an empty one, so data is never null here and "what" can
		// always be stored; a given Bundle is used and modified directly.
		if (b == null)
		{
			data = new Bundle();
		}
		else
		{
			data = b;
		}
		
		data.putInt("what", what);
	}
	
	Z7ServiceCallback(final Parcel parcel)
	{
		data = parcel.readBundle(getClass().getClassLoader());
	}
	
	public Z7ServiceCallback(CallbackType what, final Integer accountId)
	{
		this(what);
		if (accountId != null)
		{
			setAccountId(accountId);
		}
	}
	
	public void setAccountId(final int account_id)
	{
		data.putInt("account_id", account_id);
	}
	
	public int getAccountId()
	{
		// Bundle.getInt returns 0 for a missing key, so these getters cannot tell absent from
		// zero; use hasTokenId or hasRefId to check presence.
		return data.getInt("account_id");
		
	}
	
	public void setErrorCode(final int errorCode)
	{
		data.putInt("error_code", errorCode);
	}
	
	public int getErrorCode()
	{
		return data.getInt("error_code");
	}
	
	public boolean hasTokenId()
	{
		return data.containsKey("token_id");
	}

	public int getTokenId()
	{
		return data.getInt("token_id");
	}
	
	public void setRefId(final int refId)
	{
		data.putInt("ref_id", refId);
	}
	
	public boolean hasRefId()
	{
		return data.containsKey("ref_id");
	}

	public int getRefId()
	{
		return data.getInt("ref_id");
	}
		
	public int describeContents() {
		// no fd
		return 0;
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeBundle(data);
	}
	
	public int getWhat()
	{
		return data.getInt("what");
		
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Builds text such as [5refId:3] for what 5 and refId 3, appending token and ref ids only
		// when present.
		sb.append('[').append(data.getInt("what"));

		if (hasRefId())
		{
			sb.append("refId:").append(getRefId());			
		}
		if (hasTokenId())
		{
			sb.append("tokenId:").append(getTokenId());			
		}
		sb.append(']');
		return  sb.toString();
	}

	public CallbackType getType()
	{
		return CallbackType.fromValue(data.getInt("what"));	
	}

	public int getInt(final String key)
	{
		return data.getInt(key);	
	}
	
	public void putInt(final String key, final int val)
	{
		data.putInt(key, val);
	}
	
}
