package com.pelvitec.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Base-64 (flags as the callers pass them), its stream and MIME header decoding.
 */
public class Base64Test {

    @Test
    public void encodesAndDecodesWithFlags() {
        byte[] data = "Many hands make light work.".getBytes(StandardCharsets.US_ASCII);
        assertEquals("TWFueSBoYW5kcyBtYWtlIGxpZ2h0IHdvcmsu", Base64.encodeToString(data, 2));
        assertEquals("TWFueSBoYW5kcyBtYWtlIGxpZ2h0IHdvcmsu\n", Base64.encodeToString(data, 0));
        assertEquals("YQ", Base64.encodeToString(new byte[] { 'a' }, 1 | 2));
        assertArrayEquals(data, Base64.decode(Base64.encode(data)));
        assertArrayEquals(new byte[] { 'a' }, Base64.decode("YQ"));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        byte[] wrapped = Base64.encode(all, 4 | 8);
        assertEquals('\n', wrapped[wrapped.length - 1]);
        assertEquals('\r', wrapped[76]);
        assertArrayEquals(all, Base64.decode(wrapped, 8));
        try {
            Base64.decode("YQ=a", 0);
            fail("data after padding accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void streamCodesChunksLikeOneCall() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Base64OutputStream out = new Base64OutputStream(encoded, 0);
        out.write(data, 0, 1);
        out.write(data, 1, 500);
        for (int i = 501; i < data.length; i++) {
            out.write(data[i]);
        }
        out.close();
        assertArrayEquals(Base64.encode(data, 0), encoded.toByteArray());

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Base64OutputStream in = new Base64OutputStream(decoded, 0, false);
        byte[] text = encoded.toByteArray();
        in.write(text, 0, 3);
        in.write(text, 3, text.length - 3);
        in.close();
        assertArrayEquals(data, decoded.toByteArray());
    }

    @Test
    public void decodesEncodedWordsInHeaders() {
        assertEquals("Héllo wörld", MimeDecoder.decodeEncodedWords("=?UTF-8?Q?H=C3=A9llo_w=C3=B6rld?="));
        assertEquals("Re: café au lait",
                MimeDecoder.decodeEncodedWords("Re: =?ISO-8859-1?B?Y2Fm6Q==?= =?ISO-8859-1?Q?_au_lait?="));
        assertEquals("=?X-UNKNOWN?Q?abc?=", MimeDecoder.decodeEncodedWords("=?X-UNKNOWN?Q?abc?="));
        assertEquals("café", MimeDecoder.decodeEncodedWords(HeaderEncoder.encode("café", TokenType.TEXT_TOKEN, 0)));
        assertEquals("plain", HeaderEncoder.encode("plain", TokenType.TEXT_TOKEN, 0));
    }
}
