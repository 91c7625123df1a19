/*
 * Parcelable.Creator for Z7ImCallbackFilter: createFromParcel rebuilds a filter through its Parcel
 * constructor, and newArray returns a typed array of nulls of the given size.
 */
package com.pelvitec.Z7.service.im;

import android.os.Parcel;
import android.os.Parcelable;

final class FilterCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return createFilter(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return createFilterArray(size);
	}

	public Z7ImCallbackFilter createFilter( Parcel in ) {
		return new Z7ImCallbackFilter(in);
	}

	public Z7ImCallbackFilter[] createFilterArray( int size ) {
		return new Z7ImCallbackFilter[size];
	}
}
