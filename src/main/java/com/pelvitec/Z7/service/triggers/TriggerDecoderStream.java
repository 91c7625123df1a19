package com.pelvitec.Z7.service.triggers;

import com.pelvitec.codec.Base64;
import com.pelvitec.provisioning.AesStreams;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream that decodes the given trigger text and decrypts it with the given key.
 */
class TriggerDecoderStream extends FilterInputStream {
    /**
     * The trigger text is decoded with Base64, and the resulting bytes are decrypted with
     * the key.
     */
    TriggerDecoderStream(String base64EncodedEnc, byte[] key) {
        super(createDecoderStream(base64EncodedEnc, key));
    }

    /**
     * A static helper lets the null check run before the superclass constructor receives the
     * stream.
     */
    private static InputStream createDecoderStream(String base64EncodedEnc, byte[] key) {
        if (base64EncodedEnc == null) {
            throw new IllegalArgumentException(
                    "null content passed to trigger decoder stream");
        }
        ByteArrayInputStream encryptedBlob = new ByteArrayInputStream(
                Base64.decode(base64EncodedEnc.getBytes()));
        // The key must be the client's transport key data, otherwise decryption and
        // deserialization fail.
        return AesStreams.decryptStream(key, encryptedBlob);
    }
}
