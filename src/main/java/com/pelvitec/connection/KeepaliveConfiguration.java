/*
 * Reads and writes the keepalive and inactivity settings in a ConfigStore, each under its own key
 * with a default used when it is unset. Every getter goes back to the store, so a written value is
 * seen by the next read. KeepAliveStrategyImpl copies the interval values only when it is built.
 * shouldCloseConnection combines the stored timeout with the time since the last activity.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.service.settings.ServerConfigImpl;
import com.pelvitec.Z7.shared.Z7Logger;

public class KeepaliveConfiguration {
	
	private final static PreferenceSetting inactivityTimeoutKey = new IntegerSetting("inactivity_timeout");
	private final static PreferenceSetting inactivityDisconnectKey = new BooleanSetting("inactivity_disconnect");
	
	private final static PreferenceSetting keepaliveKey = new IntegerSetting("keepalive");
	private final static PreferenceSetting keepaliveStepKey = new IntegerSetting("keepalive_step");
	private final static PreferenceSetting intervalMinKey = new IntegerSetting("keepalive_interval_min");
	private final static PreferenceSetting intervalMaxKey = new IntegerSetting("keepalive_interval_max");
	
	private final ConfigStore store;

	public KeepaliveConfiguration(final ConfigStore store) {
		this.store = store;
	}
	
	public int getInactivityTimeout() {
		// In milliseconds, since shouldCloseConnection compares it with a difference of
		// currentTimeMillis values; 0 when unset.
		return (Integer) this.store.readSetting(inactivityTimeoutKey, 0);
	}
	
	public boolean setInactivityTimeout(int timeout) {
		return this.store.writeSetting(inactivityTimeoutKey, timeout);
	}
	
	public boolean shouldCloseConnection(long lastActivityTime) {
		
		final long inactivityTime = System.currentTimeMillis() - lastActivityTime;
		
		final int inactivityTimeout = getInactivityTimeout();
		
		Z7Logger.finest("KeepaliveConfiguration",
				"shouldConnectionBeClosed " + inactivityTime + " > " + inactivityTimeout);
		
		// A timeout of 0 or less never closes; a timeout of 600000 with the last activity 700000
		// ms ago gives true.
		return inactivityTimeout > 0 && inactivityTime > inactivityTimeout;
	}
	
	public boolean isAuthFlagSet() {
		return (Boolean)this.store.readSetting(ServerConfigImpl.pushEnableTrigger, false);
	}
	
	public boolean isDisconnectEnabled() {
		// Unlike isAuthFlagSet, an unset value reads as enabled.
		return (Boolean)this.store.readSetting(inactivityDisconnectKey, true);
	}
	
	public boolean setDisconnectEnabled(boolean disconnectEnabled) {
		return this.store.writeSetting(inactivityDisconnectKey, disconnectEnabled);
	}
	
	public int getKeepaliveInterval() {
		// In milliseconds, as the strategy uses it directly as a delay; 0 when unset makes
		// scheduleDelay return -1.
		return (Integer) this.store.readSetting(keepaliveKey, 0);
	}
	
	public boolean setKeepaliveInterval(int keepAliveInterval) {
		return this.store.writeSetting(keepaliveKey, keepAliveInterval);
	}
	
	public int getKeepaliveStep() {
		return (Integer) this.store.readSetting(keepaliveStepKey, 0);
	}
	
	public int getIntervalMin() {
		return (Integer) this.store.readSetting(intervalMinKey, 0);
	}
	
	public boolean setIntervalMin(int min) {
		return this.store.writeSetting(intervalMinKey, min);
	}
	
	public int getIntervalMax() {
		return (Integer) this.store.readSetting(intervalMaxKey, 0);
	}
	
	public boolean setIntervalMax(int max) {
		return this.store.writeSetting(intervalMaxKey, max);
	}
}
