package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An IM presence sent between the UI and the engine: the mode and status text to show now, the ones
 * to use when inactive, and whether the engine resets its reconnect count when applying it.
 */
public class Z7ImPresence implements Parcelable {
	public static final Parcelable.Creator CREATOR = new ImPresenceCreator();

	private int mode;
	private final String status;
	private int inactiveMode;
	private final String inactiveStatus;
	private final boolean clearReconnectCount;

	public Z7ImPresence(int mode, String status, int inactiveMode, String inactiveStatus) {
		this(mode, status, inactiveMode, inactiveStatus, false);
	}

	public Z7ImPresence(int mode, String status, int inactiveMode, String inactiveStatus, boolean clearReconnectCount) {
		this.mode = mode;
		this.status = status;
		this.inactiveMode = inactiveMode;
		this.inactiveStatus = inactiveStatus;
		this.clearReconnectCount = clearReconnectCount;
	}

	public Z7ImPresence(Parcel in) {
		// Same order as writeToParcel.
		this(in.readInt(), in.readString(), in.readInt(), in.readString(), in.readInt() != 0);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setInactiveMode(int inactiveMode) {
		this.inactiveMode = inactiveMode;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusText() {
		return status;
	}

	public int getInactiveMode() {
		return inactiveMode;
	}

	public String getInactiveStatus() {
		return inactiveStatus;
	}

	public boolean isClearReconnectCount() {
		return clearReconnectCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mode);
		dest.writeString(status);
		dest.writeInt(inactiveMode);
		dest.writeString(inactiveStatus);
		dest.writeInt(clearReconnectCount ? 1 : 0);
	}
}
