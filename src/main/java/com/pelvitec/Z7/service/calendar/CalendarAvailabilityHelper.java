/*
 * Answers whether calendar sync works for an account type, using a persisted per-type result.
 * ensureTested runs CalendarSyncTester once for a type that has no stored result; isAvailable only
 * reads the store and never runs a test.
 */
package com.pelvitec.Z7.service.calendar;

import android.content.Context;

import com.pelvitec.Z7.shared.Z7Logger;

public class CalendarAvailabilityHelper {

	private CalendarTestResultStore resultStore;
	private Context context;

	public CalendarAvailabilityHelper(Context context) {
		this.context = context;
		resultStore = new CalendarTestResultStore(this.context);
	}
	
	/**
	 * Returns false, with a warning, for a type that ensureTested has not covered yet, so callers
	 * should test first.
	 */
	public boolean isAvailable(String accountType)
	{
		boolean result = false;
		if(isTested(accountType))
		{
			result = getResult(accountType);
		} else
		{
			Z7Logger.warning("CalendarAvailabilityHelper", "Attempt to check non-tested account type " + accountType);
		}
		
		return result;
	}
	
	public void ensureTested(String accountType)
	{
		if(!isTested(accountType))
		{
			// The outcome, true or false, is stored, so a failed test is not repeated.
			setResult(accountType, runTest(accountType));
		}
	}

	private boolean isTested(String accountType) {
		boolean hasResult;
		if(accountType == null) {
			hasResult = true;
		} else {
			hasResult = resultStore.hasResult(accountType);
		}
		return hasResult;
	}
	
	private boolean getResult(String accountType)
	{
		return resultStore.getResult(accountType);
	}
	
	private void setResult(String accountType, boolean result)
	{
		resultStore.setResult(accountType, result);
	}
	
	private boolean runTest(String accountType)
	{
		boolean result = false;
		
		CalendarSyncTester tester = new CalendarSyncTester(accountType, this.context);
		result = tester.checkSyncAvailable();
		
		return result;
	}
}
