/*
 * Runs one logging event on the adapter's handler thread. The intent string decides whether it
 * inserts an incoming or outgoing email or IM row, or updates an email's read state.
 */
package com.pelvitec.Z7.logging;

import android.os.Bundle;

import com.pelvitec.Z7.shared.Z7Logger;

class LogEventRunnable implements Runnable {
	final SamsungLogAdapter adapter;
	final String intent;
	final Bundle extras;
	
	LogEventRunnable(SamsungLogAdapter adapter, String intent, Bundle extras) {
		this.adapter= adapter;
		this.intent= intent;
		this.extras= extras; 
	}

	@Override
	public void run() {
		// Catching every Exception keeps a bad or incomplete extras Bundle from escaping run() on
		// the shared handler thread; the event is dropped after a warning.
		try {
			if ("com.valrevio.Z7.EMAIL_RECEIVED".equals(intent)) {
				adapter.insertEmailLog(extras, true);
			} else if ("com.valrevio.Z7.EMAIL_SENT".equals(intent)) {
				adapter.insertEmailLog(extras, false);
			} else if ("com.valrevio.Z7.EMAIL_UPDATED".equals(intent)) {
				adapter.updateReadStatus(extras);
			} else if ("com.valrevio.Z7.IM_RECEIVED".equals(intent)) {
				adapter.insertImLog(extras, true);
			} else if ("com.valrevio.Z7.IM_SENT".equals(intent)) {
				adapter.insertImLog(extras, false);
			} else {
				Z7Logger.warning("SamsungLogAdapter", "Event not handled: " + intent);
			}
		} catch (Exception e) {
			Z7Logger.warning("SamsungLogAdapter", "Error while processing event " + intent);
		}
		
	}

}
