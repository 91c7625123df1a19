package com.pelvitec.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The relay key agreement and the sealed messages both ends exchange.
 */
public class CryptoUtilsTest {

    @Test
    public void bothEndsDeriveTheSameKeyAndOpenEachOthersMessages() {
        Object[] device = CryptoUtils.generateKeyPair();
        Object[] relay = CryptoUtils.generateKeyPair();
        Object[] deviceEphemeral = CryptoUtils.generateKeyPair();
        Object[] relayEphemeral = CryptoUtils.generateKeyPair();

        byte[] deviceKey = CryptoUtils.deriveKeyBits(
                CryptoUtils.agree((byte[]) deviceEphemeral[0], (byte[]) relayEphemeral[1]),
                CryptoUtils.agree((byte[]) device[0], (byte[]) relay[1]), null, null, 256);
        byte[] relayKey = CryptoUtils.deriveKeyBits(
                CryptoUtils.agree((byte[]) relayEphemeral[0], (byte[]) deviceEphemeral[1]),
                CryptoUtils.agree((byte[]) relay[0], (byte[]) device[1]), null, null, 256);
        assertArrayEquals(deviceKey, relayKey);
        assertEquals(32, deviceKey.length);

        byte[] token = CryptoUtils.randomBytes(40);
        byte[] sealed = CryptoUtils.encrypt(deviceKey, token);
        assertArrayEquals(token, CryptoUtils.decrypt(relayKey, sealed));

        sealed[40] ^= 1;
        assertNull(CryptoUtils.decrypt(relayKey, sealed));
        assertNull(CryptoUtils.agree((byte[]) device[0], new byte[] { 1 }));
    }
}
