package com.pelvitec.codec;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * Header text for a mail: text that is not plain ASCII becomes RFC 2047 encoded words (mime4j's
 * encoder), fitted after the usedChars characters already on the line.
 */
public class HeaderEncoder {

    private HeaderEncoder() {
    }

    public static String encode(String value, TokenType type, int usedChars) {
        EncoderUtil.Usage usage = type == TokenType.WORD_ENTITY ? EncoderUtil.Usage.WORD_ENTITY
                : EncoderUtil.Usage.TEXT_TOKEN;
        return EncoderUtil.encodeIfNecessary(value, usage, usedChars);
    }
}
