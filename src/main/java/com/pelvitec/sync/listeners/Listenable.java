/*
 * Lets listeners register and reports whether the object is currently active.
 */
package com.pelvitec.sync.listeners;

public interface Listenable {
	public void addListener(Listener listener);

	public boolean isActive();
}
