package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.ImRosterAction;

/**
 * Holds a roster action and its roster entry, set once at construction.
 */
class ImComponents {

	private ImRosterAction account;
	private ImRosterEntry serviceConfig;
	
	public ImComponents(ImRosterAction account, ImRosterEntry serviceConfig) {
		this.account = account;
		this.serviceConfig = serviceConfig;
	}
	
	protected ImRosterAction getAccount() {
		return account;
	}
	
	protected ImRosterEntry getServiceConfig() {
		return serviceConfig;
	}
	
}
