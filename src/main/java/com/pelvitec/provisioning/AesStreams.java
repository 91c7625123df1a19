package com.pelvitec.provisioning;

import app.logging.TagLogger;
import com.pelvitec.crypto.DecryptingInputStream;
import com.pelvitec.crypto.EncryptingOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class AesStreams {

    private static final TagLogger logger = TagLogger.forName("Z7AESEncryptionCodec");
    
    /**
     * Returns null instead of throwing when the stream cannot be created. The cause is only
     * logged.
     */
    public static OutputStream encryptStream(byte[] bytes, OutputStream out) {
        OutputStream result = null;
        try {
            result = new EncryptingOutputStream(bytes, out);
        } catch (Exception e) {
            logger.warning("error creating encryption stream", e);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the stream cannot be created. Callers must check for
     * null.
     */
    public static InputStream decryptStream(byte[] bytes, InputStream in) {
        InputStream result = null;
        try {
            result = new DecryptingInputStream(bytes, in);
        } catch (Exception e) {
            logger.warning("error creating decryption stream", e);
        }
        return result;
    }
}
