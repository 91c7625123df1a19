/*
 * Lists gateway states in normal, abnormal and client-side groups, and converts them to and from
 * ints by declaration position.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * GatewayStatus that can be indicating gateway status.
 */
public enum ImGatewayStatus {
	// Normal
	Z7_GATEWAY_UNKNOWN,
	Z7_GATEWAY_ONLINE,
	// Abnormal
	Z7_GATEWAY_OFFLINE,
	Z7_GATEWAY_OVER_TAKEN,
	Z7_GATEWAY_UNREACHABLE,
	Z7_GATEWAY_ERROR,
	// Client side status
	Z7_GATEWAY_CLIENT_PAUSED,
	Z7_GATEWAY_CLIENT_ROAMING,
	Z7_GATEWAY_CLIENT_LOW_BATTERY,
	Z7_GATEWAY_CLIENT_OUTSIDE_PUSH_WINDOW;

	/**
	 * A value outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	 */
	public static ImGatewayStatus fromValue(int imConstantsValue) {
		Z7Logger.severe("Z7ClientInstantMessagingService", "fromImConstantsValue(" + imConstantsValue + ")->"
				+ values()[imConstantsValue]);
		return values()[imConstantsValue];
	}

	/**
	 * Returns the ordinal, so fromValue(getValue()) gives back the same constant; reordering the
	 * constants changes every value.
	 */
	public int getValue() {
		Z7Logger.severe("Z7ClientInstantMessagingService", "getImContantsValue(" + ordinal() + "/" + this
				+ "->" + ordinal());
		return ordinal();
	}
}
