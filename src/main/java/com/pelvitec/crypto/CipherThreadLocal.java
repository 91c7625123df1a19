package com.pelvitec.crypto;

import javax.crypto.Cipher;

class CipherThreadLocal extends ThreadLocal {
	final EncryptionHelper owner;

	CipherThreadLocal(EncryptionHelper owner) {
		this.owner = owner;
	}

	@Override
	public Object initialValue() {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception e) {}
		return cipher;
	}
}
