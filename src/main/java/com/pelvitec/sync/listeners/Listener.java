package com.pelvitec.sync.listeners;

/**
 * Receives start and stop notices from a Listenable, each carrying the object whose work changed.
 */
public interface Listener {
	/**
	 * called when the mission a listened object processing is
	 * started
	 * 
	 * @param source
	 *            the object that started it's mission
	 */
	public void onStarted(Listenable source);

	/**
	 * called when the mission a listened object started is done
	 * 
	 * @param source
	 *            the object that finished it's mission
	 */
	public void onStopped(Listenable source);
}
