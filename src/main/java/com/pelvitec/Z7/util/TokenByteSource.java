/*
 * Concatenates a 20-byte constant header, a five-byte ASCII prefix, the token's bytes and 64 fresh
 * random bytes into one array.
 */
package com.pelvitec.Z7.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Builds a token from a fixed header, the "Z7:AN" prefix, the given token bytes
 * and 64 random bytes.
 */
public class TokenByteSource implements ByteSource {
    private final static byte[] prefix =  "Z7:AN".getBytes();
    private final static byte[] header = new byte[] {0x04, 0x00, 0x00, 0x00, (byte) 0x82, 0x00, (byte) 0xe0, 0x00, 0x74, (byte) 0xc5, (byte) 0xb7, 0x10, 0x1a,(byte) 0x82, (byte) 0xe0, 0x08, 0x00, 0x00, 0x00, 0x00};

    private byte[] key;

    public TokenByteSource(String token) {
        if (token != null) {
            // getBytes uses the platform default charset, so non-ASCII tokens may encode
            // differently between devices.
            key = token.getBytes();
        } else {
            // A null token falls back to a fixed 15-character key, so construction never fails.
            key = "000000000000000".getBytes();
        }
    }

    @Override
    public byte[] getBytes2() {
        // 64 random bytes
        SecureRandom rand = new SecureRandom();
        // New random bytes on each call, so two calls on the same object return different arrays
        // of the same length.
        byte[] data = new byte[64];
        rand.nextBytes(data);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(header);
            out.write(prefix);
            out.write(key);
            out.write(data);
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, but writing into memory does not
            // raise it, so this catch does not run in practice.
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
