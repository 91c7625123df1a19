/*
 * Maps the integer IDs 0 to 3 onto four appointment kinds, and fromId is the only route from a
 * number back to a constant.
 */
package com.pelvitec.eas.calendar;

public enum AppointmentType {
	SINGLE_APPOINTMENT(0),
	MASTER_RECURRING_APPOINTMENT(1),
	SINGLE_INSTANCE(2),
	EXCEPTION(3);

	private Integer id;

	private AppointmentType(Integer id) {
		this.id = id;
	}

	/**
	 * Null and any ID outside 0 to 3 throw IllegalArgumentException, so callers never get null
	 * back. For example, fromId(2) returns SINGLE_INSTANCE.
	 */
	public static AppointmentType fromId(Integer id) {
		AppointmentType toReturn = null;
		if (null == id) {
			throw new IllegalArgumentException("Illegal enum const ID; must "
			                                   + "not be NULL");
		} else {
			switch (id) {
			case 0:
				toReturn = SINGLE_APPOINTMENT;
				break;
			case 1:
				toReturn = MASTER_RECURRING_APPOINTMENT;
				break;
			case 2:
				toReturn = SINGLE_INSTANCE;
				break;
			case 3:
				toReturn = EXCEPTION;
				break;
			default:
				throw new IllegalArgumentException("No enum const found with"
				                                   + " ID:" + id);
			}
		}
		return toReturn;
	}
}
