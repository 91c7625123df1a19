/*
 * Parcels a single key with a typed value, tagging the value with an int code: 0 null, 1 Integer,
 * 2 Long, 3 String, 4 Boolean; typeOf picks the code for an object, and readValue and writeValue
 * convert by it.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Z7Preference implements android.os.Parcelable {
	
	private String key;
	
	private Object value;
	
	private int type;
	
	public static int typeOf(final Object value)
	{
		// Any unlisted class, or null, yields 0, the null code.
		int type = 0;
		if (value instanceof Boolean)
		{
			type = 4;
		}
		else if (value instanceof String)
		{
			type = 3;
		}
		else if (value instanceof Integer || value instanceof Short)
		{
			type = 1;
		}
		else if (value instanceof Long)
		{
			type = 2;
		}
		return type;
	}
	
	public static final Parcelable.Creator CREATOR = new PreferenceCreator();
	
	public Z7Preference(final Parcel p)
	{
		readFromParcel(p);
	}
	
	private Object readValue(Parcel p)
	{
		// Storing the code read here in the type field lets writeToParcel re-emit the value with
		// the same tag.
		type = p.readInt();
		Object value;
		switch (type)
		{
			case 0:
				value = null;
				break;
			case 1:	
				value = p.readInt();
				break;
			
			case 2:	
				value = p.readLong();
				break;
			
			case 3:
				value = p.readString();
				break;
				
			case 4:
				// Booleans travel as one byte, so only a byte of exactly 1 reads as true.
				value = p.readByte() == 1;
				break;
				
			default:
				throw new RuntimeException("cannot handle type:" + type);
		}
		
		return value;
	}
	
	@Override
	public int describeContents() {
		// no fd
		return 0;
	}
	
	private void readFromParcel(final Parcel p)
	{
		key = p.readString();
		value = readValue(p);
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeString(key);
		writeValue(p, type, value);
	}
	
	private void writeValue(Parcel p, int type, Object value)
	{
		// A null value writes only the 0 code and no payload, matching readValue's case 0.
		if (value == null)
		{
			p.writeInt(0);
			return;
		}
		else
		{
			p.writeInt(type);
		}
		
		switch (type)
		{
			case 1:	
				p.writeInt((Integer)value);
				break;
			
			case 2:	
				p.writeLong((Long)value);
				break;
			
			case 3:
				p.writeString((String)value);
				break;
				
			case 4:
				p.writeByte((byte)((Boolean)value ? 1 : 0));
				break;
				
			default:
				throw new RuntimeException("cannot handle type:" + type);
		}
	}

}
