/*
 * Seals byte arrays into one AES/CBC message and opens them again, keeping one Mac and one Cipher
 * per thread in thread-local holders. encrypt lays out a random 16-byte nonce, a 16-byte HmacMD5
 * tag of the data and the data padded to whole blocks, then encrypts it all. decrypt reverses this
 * and returns null when the pad length, data length or tag does not check out. When a Mac or
 * Cipher call throws, that thread's instance is rebuilt from the provider recorded at construction
 * before the exception is rethrown.
 */
package com.pelvitec.crypto;

import app.logging.TagLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptionHelper {
	private static final TagLogger log = TagLogger.forClass(EncryptionHelper.class);

	private ThreadLocal macLocal;
	private ThreadLocal cipherLocal;

	private KeyGenerator keyGenerator;

	private Provider macProvider;
	private Provider cipherProvider;

	/**
	 * Every cipher here and in both stream classes gets this same IV; the leading random nonce
	 * block is what makes each message's ciphertext differ.
	 */
	public static byte[] iv = new byte[16];

	static {
		for (int i = 0; i < iv.length; i++) {
			iv[i] = 0;
		}
	}

	/**
	 * Fills the creating thread's holders directly and records each instance's provider, so
	 * resetMac and resetCipher rebuild from that same provider.
	 */
	EncryptionHelper() throws NoSuchAlgorithmException, NoSuchPaddingException {
		macLocal = new HmacThreadLocal(this);
		cipherLocal = new CipherThreadLocal(this);
		keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(CryptoUtils.random);
		macLocal.set(Mac.getInstance("HmacMD5"));
		macProvider = ((Mac) macLocal.get()).getProvider();
		cipherLocal.set(Cipher.getInstance("AES/CBC/NoPadding"));
		cipherProvider = ((Cipher) cipherLocal.get()).getProvider();
	}

	public static void writeNonce(byte[] buf, int pos) {
		// a fresh random nonce for every message
		byte[] nonce = new byte[16];
		CryptoUtils.random.nextBytes(nonce);
		System.arraycopy(nonce, 0, buf, pos, nonce.length);
	}

	public static byte[] truncateTo16(byte[] key) {
		if (key != null && key.length > 16) {
			byte[] trunc = new byte[16];
			System.arraycopy(key, 0, trunc, 0, 16);
			key = trunc;
		}
		return key;
	}

	private byte[] hmac(byte[] key, byte[] stream) throws InvalidKeyException {
		SecretKeySpec k_hmac = new SecretKeySpec(key, "MD5");
		try {
			((Mac) macLocal.get()).init(k_hmac);
			return ((Mac) macLocal.get()).doFinal(stream); 
		} catch (Exception e) {
			resetMac();
			throw e;
		}
	} 

	private byte[] truncatedHmac(byte[] key, byte[] stream) throws InvalidKeyException {
		return truncateTo16(hmac(key, stream));
	} 

	/**
	 * Encrypts the specified stream with AES/CBC: a nonce, the truncated HMAC-MD5 of the stream
	 * and the padded stream itself.
	 */
	byte[] encrypt(byte[] key, byte[] stream) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		byte[] hmac = truncatedHmac(key, stream);

		// 16 byte nonce	16 bytes of md5 hmac	n block-size bytes of data
		SecretKeySpec k_aes = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// pad is always 1 to 16 and never 0, so decrypt can read it from the last byte; e.g. 20
		// data bytes give pad 12 and a 64-byte plaintext (16 + 16 + 20 + 12).
		int pad = 16 - (stream.length % 16);

		byte[] plain = new byte[16 + 16 + stream.length + pad];
		writeNonce(plain, 0);
		System.arraycopy(hmac, 0, plain, 16, 16);
		System.arraycopy(stream, 0, plain, 32, stream.length);

		for (int i = plain.length - pad; i < plain.length; i++) {
			plain[i] = (byte) pad;
		}

		// A failed init or doFinal may leave this thread's Cipher unusable, so it is replaced
		// before the exception propagates.
		try {
			((Cipher) cipherLocal.get()).init(Cipher.ENCRYPT_MODE, k_aes, ivSpec);
			return ((Cipher) cipherLocal.get()).doFinal(plain, 0, plain.length);
		} catch (Exception e) {
			resetCipher();
			throw e;
		}
	}

	byte[] decrypt(byte[] key, byte[] stream) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		SecretKeySpec k_aes = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		byte[] plain;
		int plainLen;
		try {
			((Cipher) cipherLocal.get()).init(Cipher.DECRYPT_MODE, k_aes, ivSpec);
			plain = ((Cipher) cipherLocal.get()).doFinal(stream, 0, stream.length);
			plainLen = plain.length;
		} catch (Exception e) {
			resetCipher();
			throw e;
		}
		// check the integrity
		byte padLen = plain[plain.length-1];
		if (padLen < 0 || padLen > 16) {
			return null;
		}
		int len = plainLen - 16 - 16 - padLen;
		if (len < 0) {
			return null;
		}
		byte[] data = new byte[len];
		System.arraycopy(plain, 32, data, 0, len);
		byte[] hmac = truncatedHmac(key, data);

		byte[] expected = new byte[hmac.length];
		System.arraycopy(plain, 16, expected, 0, hmac.length);
		// A mismatch between the recomputed and stored tag yields null rather than an exception.
		if (!MessageDigest.isEqual(hmac, expected)) {
			return null;
		}

		return data;
	}

	/**
	 * On failure this only logs, and the thread keeps its previous Mac.
	 */
	void resetMac() {
		try {
			macLocal.set(Mac.getInstance("HmacMD5", macProvider));
		} catch (Exception e) {
			log.severe("failed to instantiate mac", e);
		}
	} 

	void resetCipher() {
		try {
			cipherLocal.set(Cipher.getInstance("AES/CBC/NoPadding", cipherProvider));
		} catch (Exception e) {
			log.severe("failed to instantiate cbc cipher", e);
		}
	} 
}
