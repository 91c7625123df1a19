/*
 * Adapts the keepalive interval to how the link behaves and turns it into the wait before the next
 * keepalive. onStateChanged grows the interval one step per success and lets one failure pass. On
 * a second failure in a row it returns to the last working interval or falls back to the initial
 * or minimum one. scheduleDelay measures that interval against the later of the last send,
 * recorded by onTick, and the last activity.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.shared.Z7Logger;

public class KeepAliveStrategyImpl implements KeepAliveStrategy {
	
	protected long lastSentTime = 0l;
	protected int interval = -1;
	protected int initialInterval = -1;
	protected int maxInterval = -1;
	protected int minInterval = -1;
	protected int intervalStep = 1000;
	/**
	 * While holding, a success does not grow the interval; this counts the successes needed to
	 * leave that state.
	 */
	protected int holdCountdown = 3;
	boolean lastOk = true;
	protected boolean holding = false;
	protected int lastGoodInterval = interval;
	
	public KeepAliveStrategyImpl(KeepaliveConfiguration config) {
		this.interval = config.getKeepaliveInterval();
		this.initialInterval = interval;
		this.lastGoodInterval = interval;
		this.intervalStep = config.getKeepaliveStep();
		this.minInterval = config.getIntervalMin();
		this.maxInterval = config.getIntervalMax();
		this.lastSentTime = System.currentTimeMillis();
	}

	@Override
	public void onStateChanged(boolean succ) {
		if (succ) {
			lastOk = true;
			lastGoodInterval = interval;
			if (!holding) {
				// The check comes before the add, so interval 29000, step 2000 and max 30000 give
				// 31000.
				if (interval < maxInterval) {	
					interval = interval + intervalStep;
					Z7Logger.finest("KeepAliveStrategyImpl",
							"Updating keepalive interval to: " + (interval/1000) + " sec");
				}
			}
			else {
				// Counted only below half of initialInterval; otherwise holding lasts until the
				// reset branch below clears it.
				if (interval < initialInterval / 2) {
					holdCountdown--;
					if (holdCountdown <= 0) {
						holding = false;
					}
				}
			}
		}
		else {
			// First try to ping again, maybe it is only a random error
			if (lastOk) {
				Z7Logger.finest("KeepAliveStrategyImpl",
						"Keepalive failed to be sent. It might be a random failure");
				lastOk = false;
			}
			else {
				// Re-armed so a third failure in a row again passes as possibly random.
				lastOk = true;
				// Unequal means the failing interval is one step above the last success: 70000
				// failing twice after 60000 worked returns to 60000 and holds there.
				if (interval == lastGoodInterval) {
					// Nothing seems to work, fall back to the initial or the minimal interval
					interval = (interval > initialInterval) ? initialInterval : minInterval;
					lastGoodInterval = interval;
					holding = false;
					Z7Logger.finest("KeepAliveStrategyImpl",
							"Keepalive failed to be sent. Sending period reset to " + interval / 1000);
				}
				else {
					interval = lastGoodInterval;
					holding = true;
					holdCountdown = 3;
					Z7Logger.finest("KeepAliveStrategyImpl",
							"Keepalive failed to be sent. Set to the previous interval: " + interval / 1000);
					logState();
				}
			}
		}
	}

	@Override
	public void onTick() {
		this.lastSentTime = System.currentTimeMillis();
	}

	@Override
	public long scheduleDelay(long lastActivityTime, long keepAliveTime) {
		// Stays -1 when the interval is 0 or less, so sendOrRescheduleKeepAlive neither sends nor
		// hands the wait to the send timer.
		long delay = -1;
		if (interval > 0) {
			long now = System.currentTimeMillis();
			if (lastSentTime == 0l) {
				Z7Logger.finest("KeepAliveStrategyImpl",
						"Initial call, scheduling next call after "
								+ interval);
				lastSentTime = now;
				delay = interval;
			} else {
				// With interval 60000 and the last activity 20000 ms ago, the delay is 40000.
				long activityTicks = now - Math.max(lastSentTime, lastActivityTime);
				Z7Logger.finest("KeepAliveStrategyImpl",
						"lastActivityTicks = " + activityTicks);
				Z7Logger.finest("KeepAliveStrategyImpl",
						"last keepalive interval = " + interval);
				Z7Logger.finest("KeepAliveStrategyImpl",
						"hold = " + holding);
				Z7Logger.finest("KeepAliveStrategyImpl",
						"keepalive tick = " + keepAliveTime);
				delay = interval - activityTicks;
				// An overdue keepalive gives 0, which the manager takes as send now.
				if (delay < 0) {
					delay = 0;
				}
				Z7Logger.finest("KeepAliveStrategyImpl", "Next check in " + delay + " ms");
			}
		}
		return delay;
	}
	
	@Override
	public long scheduleDelayIf(long lastActivityTime, long keepAliveTime, boolean keepaliveAcked) {
		long delay = -1;
		// -1 means there is no window to wait for: either no keepalive time is set or keepaliveAcked is
		// true. For example, a keepalive sent 12s ago gives 18000.
		if (keepAliveTime > 0 && !keepaliveAcked) {
			// Time left until the 30 second reply window is over
			delay = 30000L + keepAliveTime - System.currentTimeMillis();
			if (delay < 0) {
				delay = 0;
			}
		}
		return delay;
	}
	
	private void logState() {
		Z7Logger.finest("KeepAliveStrategyImpl", "interval:  " + interval);
		Z7Logger.finest("KeepAliveStrategyImpl", "lastsent:  " + lastSentTime);
		Z7Logger.finest("KeepAliveStrategyImpl", "lastgood:  " + lastGoodInterval);
		Z7Logger.finest("KeepAliveStrategyImpl", "lastok:    " + lastOk);
		Z7Logger.finest("KeepAliveStrategyImpl", "holding:   " + holding);
	}
}
