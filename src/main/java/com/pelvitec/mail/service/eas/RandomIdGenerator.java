/*
 * Singleton byte source whose getBytes2 returns the 36-character text form of a fresh random UUID,
 * encoded with the default charset.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.util.ByteSource;

import java.util.UUID;

public class RandomIdGenerator implements ByteSource {

	private RandomIdGenerator() {}
	
	private static final ByteSource instance = new RandomIdGenerator();
	
	public static ByteSource getInstance() {
		return instance;
	}
	
	@Override
	public byte[] getBytes2() {
		return UUID.randomUUID().toString().getBytes();
	}
}
