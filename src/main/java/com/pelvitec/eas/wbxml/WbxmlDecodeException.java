package com.pelvitec.eas.wbxml;

import java.io.IOException;

/**
 * Keeps the reader that raised it, with no message or cause, like WbxmlIOException.
 */
public class WbxmlDecodeException
extends IOException {
    final WbxmlReader reader;

    public WbxmlDecodeException(WbxmlReader parser) {
        super();
        reader = parser;
    }
}
