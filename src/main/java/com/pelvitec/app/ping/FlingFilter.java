/*
 * Lets an owner veto a fling by direction, where FlingGestureListener passes 1 for rightward and 2
 * for leftward.
 */
package com.pelvitec.app.ping;

public interface FlingFilter {

	public boolean isFlingAllowed(int fling);
}
