/*
 * Receives busy (true) and idle (false) signals from source modules.
 */
package com.pelvitec.Z7.servicebundle.ping.modules;

public interface BusyListener {
	
	public void setBusy(boolean busy);
			
}
