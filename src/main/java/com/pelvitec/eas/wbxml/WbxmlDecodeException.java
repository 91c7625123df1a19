/*
 * IOException without a message that keeps the Parser passed to its constructor.
 */
package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.Parser;
import java.io.IOException;

public class WbxmlDecodeException
extends IOException {
    final Parser reader;

    public WbxmlDecodeException(Parser parser) {
        super();
        reader = parser;
    }
}
