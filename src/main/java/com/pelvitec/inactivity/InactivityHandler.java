/*
 * Keeps inactivity callbacks in two lists, enabled and disabled, and drives one platform alarm set
 * to the earliest enabled expiry. Callbacks report changes through onCallbackChanged and the alarm
 * reaches runDueCallbacks through AlarmReceiver; both paths run under the lock on
 * enabledCallbacks, which also guards disabledCallbacks and alarmTime. runDueCallbacks sorts the
 * enabled list, moves cleared callbacks to the disabled list and posts every callback due within
 * 750 ms to the looper's handler. It then sweeps again, reschedules the alarm for the new head of
 * the list and logs a summary.
 */
package com.pelvitec.inactivity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class InactivityHandler implements CallbackListener {

	private static final Comparator expiryOrder = new ExpiryComparator();

	/**
	 * Callbacks whose expiry is 0 or less; only touched while holding the lock on
	 * enabledCallbacks.
	 */
	private final List disabledCallbacks;
	/**
	 * Package-private so AlarmReceiver can lock on it; after each moveExpiredToDisabled it is
	 * sorted by expiry, and its head decides the alarm time.
	 */
	final List enabledCallbacks;
	/**
	 * Expiry the platform alarm is currently set for, or 0 when no alarm is scheduled.
	 */
	private long alarmTime;
	private final Handler handler;
	private final PendingIntent alarmPendingIntent;
	private final AlarmRegistrar alarmScheduler;

	public InactivityHandler(Looper mainLoop,
			AlarmRegistrar alarmRegistrar) {
		this.disabledCallbacks = new ArrayList();
		this.enabledCallbacks = new ArrayList();
		// Actions run on this looper's thread, not on the thread that found them due.
		this.handler = new Handler(mainLoop);
		this.alarmScheduler = alarmRegistrar;
		// Built once and passed to both schedule and cancel.
		this.alarmPendingIntent = alarmRegistrar
				.toPendingIntent(new Intent("com.valrevio.Z7.service.InactivityAlarm"));
		alarmRegistrar.register(new IntentFilter("com.valrevio.Z7.service.InactivityAlarm"),
				new AlarmReceiver(this));
	}

	/**
	 * Creates enabled {@link InactivityCallback}
	 */
	public InactivityCallback createCallback(String tag,
			ValueSupplier timeToWait, final Runnable doThis) {
		// Delegates with enabled set to true.
		return createCallback(tag, timeToWait, doThis, true);
	}

	/**
	 * Creates enabled {@link InactivityCallback}, under the name the accounts call.
	 */
	public InactivityCallback createAlarm(String tag, ValueSupplier timeToWait, Runnable doThis) {
		return createCallback(tag, timeToWait, doThis);
	}

	/**
	 * Creates callback either in enabled or disabled state
	 */
	public InactivityCallback createCallback(String tag,
			ValueSupplier timeToWait, final Runnable doThis, boolean enabled) {
		InactivityCallback result;
		result = new InactivityCallback(tag, timeToWait, doThis, this);
		if (!enabled) {
			synchronized (this.enabledCallbacks) {
				this.disabledCallbacks.add(result);
			}
			Z7Logger.info("InactivityHandler",
					"Inactivity callback created (in disabled state): "
							+ result.getName());
		} else {
			synchronized (this.enabledCallbacks) {
				this.enabledCallbacks.add(result);

				// Sorts and sweeps callbacks with expiry 0 or less into the disabled list; the new
				// callback's expiry is still 0 here, so it is swept as well and returns to the
				// enabled list through onCallbackChanged once observeActivity sets an expiry.
				moveExpiredToDisabled(null, null);

				StringBuilder msg = new StringBuilder();
				msg.append("Inactivity callback created (in enabled state): ")
						.append(result.getName())
						.append(". ");

				// Appends the scheduling result and the enabled list to msg.
				rescheduleAlarm(msg);
				Z7Logger.info("InactivityHandler", msg.toString());

			}
		}
		return result;

	}

	/**
	 * Integer division truncates toward zero: 1500 ms ahead gives 1, and 1500 ms in the past gives
	 * -1.
	 */
	private long secondsUntil(long t) {
		long msec = t - System.currentTimeMillis();
		return msec / 1000;
	}

	/**
	 * Triggered whenever a callback's timer change (or is being disabled)
	 */
	@Override
	public void onCallbackChanged(InactivityCallback source) {
		synchronized (this.enabledCallbacks) {

			String reason = "Callback time changed: ";
			String name = source.getName();

			if (source.isEnabled()) {
				// remove returns false when the callback is already in the enabled list, so it is
				// never added twice.
				if (this.disabledCallbacks.remove(source)) {
					this.enabledCallbacks.add(source);
					Z7Logger.fine("InactivityHandler",
							"Inactivity callback was (re)enabled: " + name);
				}
			} else {
				// The disabled callback stays in the enabled list for now; the sweep inside
				// runDueCallbacks moves it.
				reason = "Callback being disabled: ";
			}
			runDueCallbacks(reason, name);
		}

	}

	/**
	 * Callers must hold the lock on enabledCallbacks; onCallbackChanged and AlarmReceiver.onAlarm
	 * both do.
	 */
	void runDueCallbacks(String reason, String name) {

		boolean postedSomething = false;

		StringBuilder summary = new StringBuilder().append(reason)
				.append(name).append(". ");

		final int messageLength = summary.length();
		moveExpiredToDisabled(summary, "Sort#1");
		// After the sweep, the list holds only positive expiries in ascending order, so the loop
		// can stop at the first callback that is not due.
		for (Iterator iter = this.enabledCallbacks.iterator(); iter.hasNext();) {
			InactivityCallback ice = (InactivityCallback) iter.next();
			// A callback due within 750 ms runs now instead of getting its own alarm; for example,
			// with now at 10,000 and expiry at 10,600 it is posted.
			if (System.currentTimeMillis() + 750 >= ice.getExpiry()) {

				if (!postedSomething) {
					postedSomething = true;
					// Cancelling also zeroes alarmTime, so the later rescheduleAlarm schedules
					// afresh whenever any enabled expiry remains.
					cancelAlarm();
					summary.append("Posted: [");
				} else {
					summary.append(", ");

				}
				// clearAndPost zeroes the expiry without notifying the listener and queues the
				// action on the handler.
				ice.clearAndPost(this.handler);
				summary.append(ice.getName());
			} else {
				break;
			}

		}

		if (postedSomething) {
			summary.append("]. ");
		}
		// The second sweep moves the just-posted callbacks, whose expiry is now 0, to the disabled
		// list, so the head becomes the next pending one.
		moveExpiredToDisabled(summary, "Sort#2");
		rescheduleAlarm(summary);

		if (messageLength == summary.length()) {
			summary.append("No actions taken. ");
		}
		Z7Logger.info("InactivityHandler", summary.toString());

	}

	/**
	 * Because the sort puts non-positive expiries first, only the leading run needs moving; a null
	 * summary skips logging, and action labels the pass.
	 */
	private void moveExpiredToDisabled(StringBuilder summary, String action) {

		Collections.sort(this.enabledCallbacks, expiryOrder);
		boolean movedSomething = false;

		for (Iterator iter = this.enabledCallbacks.iterator(); iter.hasNext();) {
			InactivityCallback ice = (InactivityCallback) iter.next();

			if (ice.getExpiry() <= 0) {
				if (summary != null) {
					if (!movedSomething) {
						summary.append(action).append(" disabled: [");
					} else {
						summary.append(", ");

					}
				}
				movedSomething = true;
				iter.remove();
				this.disabledCallbacks.add(ice);
				if (summary != null)
					summary.append(ice.getName());
			} else {
				break;
			}
		}

		if (summary != null && movedSomething) {
			summary.append("]. ");
		}

	}

	/**
	 * Relies on the list being sorted, so its first element has the earliest expiry; summary must
	 * not be null.
	 */
	private void rescheduleAlarm(StringBuilder summary) {
		InactivityCallback closest = (InactivityCallback) ((this.enabledCallbacks
				.size() > 0) ? this.enabledCallbacks.get(0) : null);

		// An empty list gives 0, which cancels any existing alarm and schedules none.
		final long newAlarmTime = (closest != null) ? closest.getExpiry() : 0;

		// Skips the platform calls when the head expiry equals the alarm already set.
		if (newAlarmTime != this.alarmTime) {
			// do reschedule
			cancelAlarm();
			this.alarmTime = newAlarmTime;

			if (this.alarmTime > 0) {

				this.alarmScheduler.schedule(alarmPendingIntent,
						"com.valrevio.Z7.service.InactivityAlarm", alarmTime);
				summary.append("Scheduled new alarm. ");
			} else {
				summary.append("Did not schedule new alarm. ");
			}

		}
		describeEnabled(summary);

	}

	/**
	 * Appends each enabled callback as "name in N sec", using secondsUntil.
	 */
	private String describeEnabled(StringBuilder summary) {
		summary.append("Callbacks enabled: [");

		boolean first = true;
		for (Iterator iter = this.enabledCallbacks.iterator(); iter.hasNext();) {
			InactivityCallback ice = (InactivityCallback) iter.next();

			if (first) {
				first = false;
			} else {
				summary.append(", ");

			}

			long wait = secondsUntil(ice.getExpiry());
			summary.append(ice.getName()).append(" in ").append(wait)
					.append(" sec");

		}
		summary.append("]. ");
		return summary.toString();
	}

	private void cancelAlarm() {

		// Does nothing when no alarm is set; callers rely on alarmTime being 0 afterwards.
		if (this.alarmTime > 0) {
			this.alarmScheduler.cancel(alarmPendingIntent);
			this.alarmTime = 0;
		}

	}

}
