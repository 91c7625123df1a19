/*
 * Rebuilds an ErrorResult from a Parcel by reading, for each of code, message and details, a flag
 * int and then the value only if the flag is nonzero.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

final class ErrorResultCreator implements Parcelable.Creator {
	public Object createFromParcel(Parcel p) {
		return readErrorResult(p);
	}

	public Object[] newArray(int size) {
		return newErrorResultArray(size);
	}

	public ErrorResult readErrorResult(Parcel p) {
		
		final Integer errorCode;
		// Field order must match ErrorResult.writeToParcel exactly, or later reads shift onto the
		// wrong values.
		if (p.readInt()!=0) {
			errorCode = p.readInt();
		} else {
			errorCode = null;
		}
		
		final String message;
		if (p.readInt()!=0) {
			message = p.readString();
		} else {
			message = null;
		}
		
		final String details;
		if (p.readInt()!=0) {
			details = p.readString();
		} else {
			details = null;
		}
		
		return new ErrorResult(errorCode, message, details);
	}

	public ErrorResult[] newErrorResultArray(int size)
	{
		return new ErrorResult[size];
	}
}
