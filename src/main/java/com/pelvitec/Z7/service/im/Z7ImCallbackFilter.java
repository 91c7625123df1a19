/*
 * Callback filter that selects IM callbacks by kind of id and id value, and can be sent across
 * process boundaries as a Parcel. writeToParcel writes the type name, the id and flags in that
 * order. The Parcel constructor reads them back in the same order, so the two must change
 * together.
 */
package com.pelvitec.Z7.service.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.common.Z7CallbackFilter;

public class Z7ImCallbackFilter extends Z7CallbackFilter {
	
	private ImFilterType type;
	private String id;
	
	private int flags;
	
	public Z7ImCallbackFilter(ImFilterType type, String id) {
		super(300);
		
		this.id = id;
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// type must be non-null here, and the read side's valueOf needs this exact enum name.
		dest.writeString(type.toString());
		dest.writeString(id);
		// Writes the flags field, not the method's flags argument.
		dest.writeInt(this.flags);		
	}
	
	public static final Parcelable.Creator CREATOR = new FilterCreator();
	
	public Z7ImCallbackFilter(Parcel in) {
		// The two reads happen in argument order, so the type name is read before the id.
		this(ImFilterType.valueOf(in.readString()), in.readString());
		flags = in.readInt();
	}

}
