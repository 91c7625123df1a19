/*
 * Notified with the list position of an item being removed.
 */
package com.pelvitec.Z7.app.email;

public interface PositionCallback {
	public void onRemove(int position);
}
