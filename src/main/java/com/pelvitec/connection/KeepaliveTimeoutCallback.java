package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class KeepaliveTimeoutCallback implements ValueSupplier {
	final KeepaliveManager owner;

	KeepaliveTimeoutCallback(KeepaliveManager owner) {
		this.owner = owner;
	}

	@Override
	public Object getValue() {
		return computeTimeoutDelay();
	}

	/**
	 * The timer's delay is -1 once isKeepaliveAcked() is true or no keepalive time is set. Otherwise it
	 * is what remains of the 30s reply window.
	 */
	public Long computeTimeoutDelay() {
		return this.owner.strategy.scheduleDelayIf(
				this.owner.transport.getLastActivityTime(),
				this.owner.transport.getKeepAliveTime(),
				this.owner.transport.isKeepaliveAcked());
	}
}
