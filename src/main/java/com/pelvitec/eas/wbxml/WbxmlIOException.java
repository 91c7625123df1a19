/*
 * Message-less IOException holding a reference to the Parser given at construction.
 */
package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.Parser;
import java.io.IOException;

public class WbxmlIOException
extends IOException {
    final Parser reader;

    public WbxmlIOException(Parser parser) {
        super();
        reader = parser;
    }
}
