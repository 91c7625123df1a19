/*
 * Callbacks for text bytes, tags, stream end and close, implemented by InlineStringHandler.
 */
package com.pelvitec.eas.wbxml;

import java.io.IOException;

public interface WbxmlHandler {
    
    abstract void onText(byte btext[], int count);

    abstract void onTag(int tag);

    abstract void onEnd()
            throws IOException;

    abstract void onClose();
}
