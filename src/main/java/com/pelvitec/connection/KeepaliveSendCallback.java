/*
 * Supplies the send timer's delay by asking the manager's current strategy, with the transport's
 * last activity and keepalive times, how long until the next keepalive.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.f.ValueSupplier;

class KeepaliveSendCallback implements ValueSupplier {
	final KeepaliveManager owner;

	KeepaliveSendCallback(KeepaliveManager owner) {
		this.owner = owner;
	}

	@Override
	public Object getValue() {
		return computeSendDelay();
	}

	public Long computeSendDelay() {
		return this.owner.strategy.scheduleDelay(
				this.owner.transport.getLastActivityTime(),
				this.owner.transport.getKeepAliveTime());
	}

}
