/*
 * Gives each thread its own HmacMD5 Mac on first get, or null if the lookup throws.
 */
package com.pelvitec.crypto;

import javax.crypto.Mac;

class HmacThreadLocal extends ThreadLocal {
	final EncryptionHelper owner;

	HmacThreadLocal(EncryptionHelper owner) {
		this.owner = owner;
	}

	@Override
	public Object initialValue() {
		Mac mac = null;
		try {
			mac = Mac.getInstance("HmacMD5");
		} catch (Exception e) {}
		return mac;
	}
}
