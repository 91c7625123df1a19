/*
 * Rebuilds Z7ImPresence objects from a Parcel and creates typed arrays; the untyped
 * Parcelable.Creator methods delegate to the typed ones.
 */
package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

final class ImPresenceCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return createPresenceFromParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newPresenceArray(size);
	}

	public Z7ImPresence createPresenceFromParcel(Parcel source) {
		return new Z7ImPresence(source);
	}

	public Z7ImPresence[] newPresenceArray(int size) {
		return new Z7ImPresence[size];
	}

}
