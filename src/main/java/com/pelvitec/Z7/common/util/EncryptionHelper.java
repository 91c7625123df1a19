/*
 * Encrypts and decrypts bytes or UTF-8 strings with DES or Triple DES in ECB mode with PKCS5
 * padding, optionally wrapped in Base64 text. The key and cipher are built once by initialize.
 * Every encrypt or decrypt call re-initializes that one shared cipher in the needed mode before
 * calling doFinal. Initialize turns any setup failure into IllegalArgumentException. The other
 * methods catch exceptions and return null, so a null result is their only failure signal.
 */
package com.pelvitec.Z7.common.util;

import com.pelvitec.codec.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
    public enum Algorithm {
        TripleDES,
        DES
    }

    private static final String mEncoding = "UTF-8";
    private Cipher mCipher = null;
    private Key mKey = null;

    /**
     * Constructor using the Triple DES algorithm
     */
    public EncryptionHelper(final byte[] key){
        initialize(key, Algorithm.TripleDES);
    }
    
    public EncryptionHelper(byte[] key, Algorithm type){
        initialize(key, type);
    }

    /**
     * Initialize key and cipher object
     */
    public void initialize(byte[] key, Algorithm nType){
        try{
            // The key is built before the cipher, so a key shorter than DES needs makes DESKeySpec
            // throw, and that surfaces here as IllegalArgumentException.
            mKey = generateKey1(nType, key);
            switch(nType){
            case TripleDES :
                mCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                break;
            case DES :
                mCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                break;
            default :
                break;
            }
        }catch(Exception e){
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Encrypt data string 
     * @return encoded Base64 string
     */
    public String encryptAndBase64Encode(String strData){
        String strEncoded = null;
        try{
            final byte[] encryptedData = encryptToByte(strData);
            strEncoded = new String(Base64.encode(encryptedData));
        }catch (Exception e) {
        }
        return strEncoded;
    }

    /**
     * Encrypt string 
     * @param strData: String pending to encrypt
     * @return encrypt result byte
     */
    public byte[] encryptToByte(String strData){
        byte[] encryptedData = null;
        try{
            byte []plain = strData.getBytes(mEncoding);
            encryptedData = encryptToByte(plain);
        }catch(Exception e){
        }
        return encryptedData;
    }

    /**
     * Encrypt data 
     * @param plain: data pending to encrypt
     * @return encrypt result byte
     */
    public byte[] encryptToByte(byte[] plain){
        byte[] encryptedData = null;
        try{
            // Re-initializing on each call puts the shared cipher back into encrypt mode, whatever
            // mode the previous call left it in.
            mCipher.init(Cipher.ENCRYPT_MODE, mKey);
            encryptedData = mCipher.doFinal(plain);
        }catch(Exception e){
        }
        return encryptedData;
    }

    /**
     * Base64-decode data string then decrypt
     * @return decrypted String
     */
    public String decryptBase64Encoded(final String strEncodedData){
        byte [] baToDecrypt = null;
        String strDecrypted = null;
        // A null input is passed on as null, and the decrypt steps then fail inside their catch
        // blocks, so the method returns null.
        if(strEncodedData != null){
            baToDecrypt = Base64.decode(strEncodedData);
        }
        strDecrypted = decrypt(baToDecrypt);
        return strDecrypted;
    }

    /**
     * Decrypt string
     * @param strEncrypted: encrypted data
     * @return decrypted result string
     */
    public String decrypt(final byte[] strEncrypted){
        String strDecrypted = null;
        try{
            final byte[] decrypt = decryptToByte(strEncrypted);
            // If decryption failed, decrypt is null and the String constructor throws; that is
            // caught and yields null, and a wrong key or damaged data ends the same way.
            strDecrypted = new String(decrypt, mEncoding);
        }catch(Exception e){
        }
        return strDecrypted;
    }

    /**
     * Decrypt data
     * @param encrypt: encrypted data
     * @return decrypted result data
     */
    public byte[] decryptToByte(byte[] encrypt){
        byte[] bytesResult = null;
        try{
            mCipher.init(Cipher.DECRYPT_MODE, mKey);
            bytesResult = mCipher.doFinal(encrypt);
        }catch(Exception e){
        }
        return bytesResult;
    }

    /**
     * Generate key
     * @param algorithm AlgorithmType
     * @param keyData: key with bytes array
     */
    private Key generateKey1(Algorithm algorithm, byte[] keyData) 
    throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException{
        Key key = null;
        switch(algorithm){
        case TripleDES :
            // Check byte size
            if(keyData.length < 24){
                byte[] realBits = new byte[24];
                System.arraycopy(keyData, 0, realBits, 0, keyData.length);
                
                fillKeyData(realBits, keyData.length);
                
                keyData = realBits ;
            }
            KeySpec keySpec = new DESedeKeySpec(keyData);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DESede");
            key = secretKeyFactory.generateSecret(keySpec);
            break;
        case DES :
            // DESKeySpec reads the first 8 bytes and throws InvalidKeyException if fewer are
            // given.
            keySpec = new DESKeySpec(keyData);
            secretKeyFactory = SecretKeyFactory.getInstance("DES");
            key = secretKeyFactory.generateSecret(keySpec);
            break;
        default :
            SecretKey secretKeySpec = new SecretKeySpec(keyData, algorithm.toString());
            key = secretKeySpec;
            break;
        }
        return key;
    }

    /**
     * Fills keyData from nFillIndex to its end. Each new byte starts as the first byte XORed with
     * its index, then mixes in the nFillIndex bytes just before it, each multiplied by a constant
     * and XORed with its own index. Earlier filled bytes feed later ones and nothing random is
     * used, so the same short key always expands to the same 24 bytes, which decryption relies on.
     * For a 16-byte key, byte 16 mixes bytes 0 to 15 and byte 23 mixes bytes 7 to 22.
     */
    private void fillKeyData(byte[] keyData, int nFillIndex){
        final int nSize = keyData.length;
        byte r1 = 0;
        for(int a=nFillIndex; a<nSize; a++){
            keyData[a] = (byte) (keyData[0] ^ a);
            for(int b=a - nFillIndex; b<a; b++){
                r1 = (byte) (keyData[b] * 0x26);
                keyData[a] ^= (r1 ^ b);
            }
        }
    }
}
