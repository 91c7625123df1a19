/*
 * Wraps a caller's stream in an HMAC output or input stream built from the given key and size. Any
 * exception while building the wrapper is logged as a warning and turned into a null return.
 */
package com.pelvitec.provisioning;

import app.logging.TagLogger;
import com.pelvitec.crypto.HmacInputStream;
import com.pelvitec.crypto.HmacOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class CryptoStreams
{
    private static final TagLogger log = TagLogger.forClass(CryptoStreams.class);
    
    public static OutputStream createEncryptingStream(byte[] key, OutputStream data, int size)
    {
        try
        {
            return new HmacOutputStream(key, data, size);
        }
        catch (Exception e)
        {
            log.warning("error creating encryption stream", e);
            // Failure is signalled by null, not an exception, so callers must check the result
            // before writing to it.
            return null;
        }
    }
    
    public static InputStream createDecryptingStream(byte[] key, InputStream data, int size)
    {
        try
        {
            return new HmacInputStream(key, data, size);
        }
        catch (Exception e)
        {
            log.warning("error creating decryption stream", e);
            // As with the output side, a null result means the wrapper could not be built and the
            // cause went only to the log.
            return null;
        }
    }
}
