package com.pelvitec.eas.wbxml;

import java.io.IOException;

/**
 * Carries the reader that raised it, with no message or cause.
 */
public class WbxmlIOException
extends IOException {
    final WbxmlReader reader;

    public WbxmlIOException(WbxmlReader parser) {
        super();
        reader = parser;
    }
}
