/*
 * Orders inactivity callbacks by ascending expiry, so cleared ones (expiry 0 or less) sort first
 * and the soonest deadline follows them.
 */
package com.pelvitec.inactivity;

import java.util.Comparator;

final class ExpiryComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		InactivityCallback ice1 = (InactivityCallback) o1;
		InactivityCallback ice2 = (InactivityCallback) o2;
		return compareExpiry(ice1, ice2);
	}

	public int compareExpiry(InactivityCallback o1, InactivityCallback o2) {
		long t1 = o1.getExpiry();
		long t2 = o2.getExpiry();

		// Compares directly instead of casting t1 - t2 to int, which could overflow for
		// millisecond timestamps.
		return (t1 > t2) ? 1 : (t1 < t2) ? -1 : 0;
	}

}
