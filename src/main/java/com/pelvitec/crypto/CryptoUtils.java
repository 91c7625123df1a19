package com.pelvitec.crypto;

import app.logging.TagLogger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The relay's key agreement and message crypto. Key pairs are Diffie-Hellman over the 2048-bit
 * MODP group of RFC 3526 (generator 2), as unsigned big-endian bytes: element 0 the private key,
 * element 1 the public one. Session keys are the SHA-256 of the two shared secrets (ephemeral
 * first), cut to the negotiated size. encrypt/decrypt use EncryptionHelper's form (nonce,
 * truncated HMAC-MD5, data, AES/CBC) with the key cut to 16 bytes, and give null on failure.
 */
public class CryptoUtils {
	private static final TagLogger log = TagLogger.forClass(CryptoUtils.class);

	public static final SecureRandom random = new SecureRandom();

	/** The key the stored transport profiles are sealed with on this device. */
	public static byte[] defaultKey = new byte[16];

	private static final BigInteger P = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
			+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
			+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
			+ "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
			+ "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
			+ "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger G = BigInteger.valueOf(2);
	private static final int KEY_BYTES = 256;

	private static EncryptionHelper helper;

	private CryptoUtils() {
	}

	private static synchronized EncryptionHelper helper() throws Exception {
		if (helper == null) {
			helper = new EncryptionHelper();
		}
		return helper;
	}

	public static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** A fresh key pair: { private key bytes, public key bytes }. */
	public static Object[] generateKeyPair() {
		BigInteger x;
		do {
			x = new BigInteger(256, random);
		} while (x.signum() == 0);
		BigInteger y = G.modPow(x, P);
		return new Object[] { toBytes(x, 32), toBytes(y, KEY_BYTES) };
	}

	/** The shared secret of our private key and the peer's public key, or null if either is unusable. */
	public static byte[] agree(byte[] privateKey, byte[] publicKey) {
		if (privateKey == null || publicKey == null || privateKey.length == 0) {
			return null;
		}
		BigInteger x = new BigInteger(1, privateKey);
		BigInteger y = new BigInteger(1, publicKey);
		if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
			log.warning("rejected public key");
			return null;
		}
		return toBytes(y.modPow(x, P), KEY_BYTES);
	}

	/** A 128-bit session key from the two shared secrets. */
	public static byte[] deriveKey(byte[] ephemeralSecret, byte[] sharedSecret, Object device, Object relay) {
		return deriveKeyBits(ephemeralSecret, sharedSecret, device, relay, 128);
	}

	/** A session key of keyBits (128, 192 or 256; others give 128) from the two shared secrets. */
	public static byte[] deriveKeyBits(byte[] ephemeralSecret, byte[] sharedSecret, Object device, Object relay,
			int keyBits) {
		if (ephemeralSecret == null || sharedSecret == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(ephemeralSecret);
			md.update(sharedSecret);
			byte[] digest = md.digest();
			int n = (keyBits == 192 || keyBits == 256) ? keyBits / 8 : 16;
			byte[] key = new byte[n];
			System.arraycopy(digest, 0, key, 0, n);
			return key;
		} catch (Exception e) {
			log.severe("key derivation failed", e);
			return null;
		}
	}

	public static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "MD5"));
			return mac.doFinal(data);
		} catch (Exception e) {
			log.severe("hmac failed", e);
			return null;
		}
	}

	public static byte[] encrypt(byte[] key, byte[] data) {
		if (key == null || data == null) {
			return null;
		}
		try {
			return helper().encrypt(EncryptionHelper.truncateTo16(key), data);
		} catch (Exception e) {
			log.severe("encrypt failed", e);
			return null;
		}
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		if (key == null || data == null || data.length < 48 || data.length % 16 != 0) {
			return null;
		}
		try {
			return helper().decrypt(EncryptionHelper.truncateTo16(key), data);
		} catch (Exception e) {
			log.warning("decrypt failed: " + e);
			return null;
		}
	}

	private static byte[] toBytes(BigInteger v, int len) {
		byte[] raw = v.toByteArray();
		byte[] out = new byte[len];
		int copy = Math.min(raw.length, len);
		System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
		return out;
	}
}
