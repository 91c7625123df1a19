/*
 * Forwards each start and stop event to every registered listener, in the order they were added,
 * so one Listener can stand for many. The LinkedList iterator is fail-fast, so adding a listener
 * while a notify loop is running throws ConcurrentModificationException. A listener added twice is
 * notified twice.
 */
package com.pelvitec.sync.listeners;

import java.util.Iterator;
import java.util.LinkedList;

public class ListenerDispatcher implements Listener {
	private LinkedList listeners;

	public ListenerDispatcher() {
		listeners = new LinkedList();
	}

	// NOTE. It is the responsibility of the parent classes to make this threadsafe
	@Override
	public void onStarted(Listenable source) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			Listener l = (Listener) iterator.next();
			l.onStarted(source);
		}
	}

	@Override
	public void onStopped(Listenable source) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			Listener l = (Listener) iterator.next();
			l.onStopped(source);
		}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}
}
