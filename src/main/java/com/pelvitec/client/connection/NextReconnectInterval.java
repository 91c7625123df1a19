package com.pelvitec.client.connection;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * return the interval necessary to attempt the next
 * connection attempt based on the number of attempts
 * since the last reset.
 * <p>
 * examples:
 *    initial: 1, 5, 15 seconds, 1 minute
 * subsequent: doubled each time, up to 30 minutes
 */
public class NextReconnectInterval implements Source<Long>
{
	private static final String TAG = "NextReconnectInterval";
	private static final long SECOND = 1000;
	private static final long MINUTE = 1000*60;
	private static final long[] INITIAL_INTERVALS = { SECOND, 5*SECOND, 15*SECOND, MINUTE };
	private static final long MAX_INTERVAL = 30*MINUTE;

	public NextReconnectInterval() {}

	private long nextConnection = INITIAL_INTERVALS[0];
	private int count = 0;

	/**
	 * The first four calls return the table values: 1s, 5s, 15s and 60s. After that each call
	 * doubles the previous value: 120s, 240s, 480s, 960s. The ninth call would give 1920s, which
	 * is capped at 1800s, and every later call stays at the cap.
	 */
	public Long get()
	{
		if(count < INITIAL_INTERVALS.length) {
			nextConnection = INITIAL_INTERVALS[count];
			increment();
		} else {
			nextConnection *= 2;
			if(nextConnection > MAX_INTERVAL)
				nextConnection = MAX_INTERVAL;
		}

		Z7Logger.d(TAG, "count=" + count + ", interval=" + nextConnection);
		return nextConnection;
	}

	private synchronized void increment()
	{
		count++;
	}

	/**
	 * Only the counter is reset; the next get() overwrites the interval with the first table
	 * entry.
	 */
	public synchronized void reset()
	{
		count = 0;
	}
}
