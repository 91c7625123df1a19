/*
 * Wraps a stream in the padded encrypting or decrypting stream, passing the given byte array to
 * its constructor. A construction error is logged as a warning and turned into a null return, so
 * callers must check for null before using the result.
 */
package com.pelvitec.provisioning;

import app.logging.TagLogger;
import com.pelvitec.crypto.PaddedDecryptingInputStream;
import com.pelvitec.crypto.PaddedEncryptingOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class AesStreams {

    private static final TagLogger logger = TagLogger.forName("Z7AESEncryptionCodec");
    
    public static OutputStream encryptStream(byte[] bytes, OutputStream out) {
        OutputStream result = null;
        try {
            result = new PaddedEncryptingOutputStream(bytes, out);
        } catch (Exception e) {
            logger.warning("error creating encryption stream", e);
        }
        return result;
    }

    public static InputStream decryptStream(byte[] bytes, InputStream in) {
        InputStream result = null;
        try {
            result = new PaddedDecryptingInputStream(bytes, in);
        } catch (Exception e) {
            logger.warning("error creating decryption stream", e);
        }
        return result;
    }
}
