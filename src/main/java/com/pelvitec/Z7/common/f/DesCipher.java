/*
 * Encrypts and decrypts with a javax.crypto Cipher in ECB mode with PKCS5 padding, keyed for
 * Triple DES by the constructor or for DES through setKey. setKey fills the key and cipher fields
 * that each encrypt and decrypt call reinitializes, so calls on one instance share one Cipher.
 * Failures are swallowed and show up as null results.
 */
package com.pelvitec.Z7.common.f;

import com.pelvitec.codec.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

  private Cipher cipher = null;
  private Key key = null;

  public DesCipher(final byte[] secretKey) {
    setKey(secretKey, CipherAlgorithm.TripleDES);
  }

  public void setKey(final byte[] secretKey, final CipherAlgorithm algorithm) {

    try {
      key = createKey(algorithm, secretKey);

      switch (algorithm) {
        case TripleDES:
          cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
          break;
        case DES:
          cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
          break;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String decryptString(final String encored) {
    String decoded = null;
    try {
      // Encrypts the argument's UTF-8 bytes and returns them Base64-encoded; any exception along
      // the way yields null.
      decoded = new String(Base64.encode(encryptToBytes(encored)));
    }
    catch (Exception e1) {
    }
    return decoded;
  }

  public byte[] encryptToBytes(final String str) {
    byte[] encArray = null;
    try {
      byte[] decArray = str.getBytes("UTF-8");
      encArray = encrypt(decArray);
    }
    catch (Exception e) {
    }
    return (encArray);
  }

  public byte[] encrypt(final byte[] dec) {
    byte[] encrypted = null;

    try {
      // Initialize the cipher for encryption
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // PKCS5 always pads to the next multiple of 8 bytes, so 5 input bytes give 8 and 8 input
      // bytes give 16.
      encrypted = cipher.doFinal(dec);
    }
    catch (Exception es) {
    }
    return encrypted;
  }

  public String decryptFromBase64(String encrypted) {
    return (decryptToString(encrypted != null ? Base64.decode(encrypted) : null));
  }

  public String decryptToString(byte[] encrypted) {
    String decArray = null;
    try {
      decArray = new String(decrypt(encrypted), "UTF-8");
    }
    catch (Exception e) {
    }
    return decArray;
  }

  public byte[] decrypt(byte[] sessionKeyBytes) {
    byte[] decrypted = null;
    try {
      // A wrong key or bad padding makes doFinal throw, and null is returned.
      cipher.init(Cipher.DECRYPT_MODE, key);
      decrypted = cipher.doFinal(sessionKeyBytes);
    }
    catch (Exception es) {
    }
    return decrypted;
  }

  //
  //
  // -------------------- private methods -------------
  //
  //

  private Key createKey(final CipherAlgorithm algorithmPreference, final byte[] keyMaterial) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {

    switch (algorithmPreference) {
      case TripleDES: {

        DESedeKeySpec dks;

        byte[] key;

        // Shorter material fills the front of a 24-byte array and scrambleKey derives the rest;
        // DESedeKeySpec uses only the first 24 bytes of longer material.
        if (keyMaterial.length < 24) {
          // Extend the key material to a length of 24 bytes 
          key = new byte[24];

          System.arraycopy(keyMaterial, 0, key, 0, keyMaterial.length);

          scrambleKey(key, keyMaterial.length);
        }
        else {
          key = keyMaterial;
        }

        // Make the DES key. 

        dks = new DESedeKeySpec(key);

        return SecretKeyFactory.getInstance("DESede").generateSecret(dks);
      }

      case DES: {
        // DESKeySpec reads the first 8 bytes and throws if fewer are given.
        DESKeySpec dks = new DESKeySpec(keyMaterial);
        return SecretKeyFactory.getInstance("DES").generateSecret(dks);
      }

      default:

        return new SecretKeySpec(keyMaterial, algorithmPreference.toString());
    }
  }

  /**
   * Derives each byte from keySize onward from the bytes before it, so one short key always
   * expands the same way. Byte i starts as input[0] ^ i and is then XORed with (input[j] * 38) ^ j
   * for each of the keySize bytes j before it, keeping the low 8 bits.
   */
  private void scrambleKey(final byte[] input, int keySize) {

    for (int i = keySize; i < input.length; i++) {
      input[i] = (byte) (input[0] ^ i);

      for (int j = i - keySize; j < i; j++) {
        input[i] ^= input[j] * 38 ^ j;
      }
    }
  }
}
