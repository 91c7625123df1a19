/*
 * Supplies reconnect delays that grow with each call: 1000, 5000, 15000 and 60000 ms, then
 * doubling from 60000 (120000, 240000, ...) up to the cap of 1800000. resetAttempts makes the next
 * call return 1000 again.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.shared.Z7Logger;

public class ReconnectBackoff implements ValueSupplier
{
	private static final long MAX_WAIT = 30 * 60 * 1000l; // 30min
	private static final long[] backoffSteps = {
		1000l,
		5000l,
		15000l,
		60000l
	};
	
	private long currentInterval = ReconnectBackoff.backoffSteps[0];
	private int attemptCount = 0; // first step
	
	@Override
	public Object getValue()
	{
		return nextInterval();
	}
	
	public Long nextInterval()
	{
		if (attemptCount < backoffSteps.length)
		{
			currentInterval = backoffSteps[attemptCount];
			// Advance attempt for next call
			advanceAttempt();
		}
		else
		{
			currentInterval *= 2;
			
			// limit max time to MAX_WAIT
			if (currentInterval > MAX_WAIT)
				currentInterval = MAX_WAIT;
		}
		
		Z7Logger.fine("NextReconnectInterval", "count=" + attemptCount + ", interval=" + currentInterval);
		
		return currentInterval;
	}

	private synchronized void advanceAttempt() {
		attemptCount++;
	}

	public synchronized void resetAttempts()
	{
		attemptCount = 0;
	}
}
