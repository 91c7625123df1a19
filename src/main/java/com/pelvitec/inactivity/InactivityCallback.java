package com.pelvitec.inactivity;

import android.os.Handler;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a single "inactivity" alarm. A call back will get invoked at the
 * specified time, unless re-scheduled, disabled. Client needs to call
 * {@link #observeActivity()} whenever there's any activity observed in whatever
 * domain to postpone the invocation to occur at least the specified delay after
 * the most recent activity. If {@link #observeActivity()} isn't called within
 * the allotted time, the supplied {@link Runnable} will be run. Another way to
 * "defer" inactivity callback invocation is by calling {@link #disable()} which
 * requires the client owner to re-activate the object via
 * {@link #observeActivity()} or {@link #onActivityObserved(boolean)} with
 * {@code false}.
 * 
 * This is a very light-weight object, fully thread-safe, synchronized on a
 * per-object basis.
 * <p>
 * To temporarily disable callback, use {@link #disable()}
 * 
 */
public class InactivityCallback {

	private final String name;
	private final ValueSupplier clock;

	private final Runnable action;
	private final CallbackListener listener;
	private final ReentrantLock lock = new ReentrantLock();
	private long lastSeen;

	/**
	 * Zero or less means disabled; otherwise the wall-clock time in ms at which the action is due.
	 * Volatile so the handler can read it without taking this object's lock.
	 */
	private volatile long expiry;

	InactivityCallback(String name, ValueSupplier clock, Runnable action,
			CallbackListener listener) {
		super();
		this.name = name;
		this.clock = clock;
		this.action = action;
		this.listener = listener;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Only a positive expiry counts as set, so 0 (disabled or already posted) is never scheduled.
	 */
	public static final boolean isSet(long expiry) {
		return expiry > 0;
	}
	/**
	 * Clears expiry without calling the listener, so the handler's list is not re-sorted while it
	 * iterates. The action runs later on the handler's thread.
	 */
	public void clearAndPost(Handler handler) {
		this.lock.lock();
		try {
			this.expiry = 0;
			handler.post(this.action);
		} finally {
			this.lock.unlock();
		}

	}

	public long getExpiry() {
		return this.expiry;
	}

	public boolean isEnabled() {
		return isSet(this.expiry);
	}

	/**
	 * Records activity occurring which precedes the alarm from firing. A
	 * disabled callback gets re-enabled.
	 */
	public void observeActivity() {
		onActivityObserved(false);
	}

	/**
	 * Records activity occurring. If {@code onlyIfEnabled} is set, a callback in
	 * disabled state is left untouched; otherwise it gets re-activated.
	 */
	public void onActivityObserved(boolean onlyIfEnabled) {
		// The listener is called with this object's lock released, because updateExpiry drops
		// every hold before notifying.
		Z7Logger.finest("InactivityCallback", "onActivityObserved: " + name);
		this.lock.lock();

		try {
			if (onlyIfEnabled) {
				if (!isEnabled()) {
					// do not update if not enabled and only enabled ones were requested
					return;
				}
			}
			long expiry = computeExpiry();
			updateExpiry(expiry);

		} finally {
			this.unlockAll(false);
		}
	}

	/**
	 * Puts the callback in disabled state.
	 */
	public void disable() {
		Z7Logger.finest("InactivityCallback", "disable: " + name);
		this.lock.lock();
		try {
			updateExpiry(0);
		} finally {
			this.unlockAll(false);
		}
	}

	/**
	 * The value from clock is a delay in ms. A negative delay gives 0, which disables the
	 * callback. With lastSeen 1,000,000 and delay 30,000 the expiry is 1,030,000.
	 */
	private long computeExpiry() {
		long delay = (Long) clock.getValue();

		long result;
		if (delay < 0)
			result = 0;
		else {
			this.lastSeen = System.currentTimeMillis();
			result = this.lastSeen + delay;
		}

		return result;
	}

	/**
	 * Writes expiry before releasing the lock, so the listener sees the new value. If expiry is
	 * unchanged, the listener is not called and the caller's finally releases the lock.
	 */
	private void updateExpiry(long inactivityDeadline) {

		if (expiry != inactivityDeadline) {
			expiry = inactivityDeadline;
			// release the lock before notifying the listener
			unlockAll(true);
			listener.onCallbackChanged(this);
		}
	}

	/**
	 * With false, releases one hold at most. With true, releases every hold this thread has. After
	 * a full release, the caller's later unlockAll(false) finds no hold and does nothing.
	 */
	private void unlockAll(boolean releaseAll) {
		while (lock.getHoldCount() > 0) {
			lock.unlock();
			if (!releaseAll)
				break;
		}
	}

}
