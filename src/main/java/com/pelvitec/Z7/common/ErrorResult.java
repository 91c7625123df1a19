/*
 * Carries an optional error code, message and details across a Binder boundary; writeToParcel
 * writes each field as a presence flag followed by the value only when present, and
 * ErrorResultCreator reads them back in the same order.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorResult implements Parcelable 
{
	private final Integer errorCode;
	private final String message;
	private final String details;
	
	public static final Parcelable.Creator CREATOR = new ErrorResultCreator();
	
	public ErrorResult(final Integer errorCode, final String message, final String details)
	{
		this.errorCode = errorCode;
		this.message = message;
		this.details = details;
	}
	
	public boolean hasErrorCode()
	{
		return errorCode != null;	
	}
	
	public Integer getErrorCode()
	{
		return errorCode;	
	}
	
	public boolean hasMessage()
	{		
		// An empty message counts as absent, so writeToParcel drops it and it comes back as null
		// after a round trip.
		return (message != null) && (! message.equals(""));
	}
	
	public String getMessage()
	{
		return message;	
	}
	
	public boolean hasDetails()
	{		
		return details != null;	
	}

	public String getDetails()
	{
		return details;	
	}

	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel p, int flags) 
	{
		p.writeInt(hasErrorCode() ? 1 : 0);
		if (hasErrorCode())
		{
			p.writeInt(errorCode.intValue());			
		}
		p.writeInt(hasMessage() ? 1 : 0);
		if (hasMessage())
		{
			p.writeString(message);			
		}

		p.writeInt(hasDetails() ? 1 : 0);
		if (hasDetails())
		{
			p.writeString(details);			
		}
	}
	
	
}
