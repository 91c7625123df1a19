/*
 * Holds a roster action together with the roster entry it applies to. Both are set in the
 * constructor and only read afterwards.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.ImRosterAction;

class ImComponents {

	private ImRosterAction action;
	private ImRosterEntry entry;
	
	public ImComponents(ImRosterAction action, ImRosterEntry entry) {
		this.action = action;
		this.entry = entry;
	}
	
	protected ImRosterAction getAction() {
		return action;
	}
	
	protected ImRosterEntry getEntry() {
		return entry;
	}
	
}
