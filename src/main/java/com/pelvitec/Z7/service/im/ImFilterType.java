/*
 * Kinds of id a Z7ImCallbackFilter matches on; the constant's name is what gets written to a
 * Parcel.
 */
package com.pelvitec.Z7.service.im;

public enum ImFilterType {
	
	IM_FILTER_USER_ID,
	
	IM_FILTER_ACCOUNT_ID,
	
	IM_FILTER_CHAT_ID,

}
