package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.model.ResultStatus;

import java.io.IOException;
import java.io.InputStream;

public class FolderParser extends Parser {
    
    /**
     * Parse out an incoming FolderSync document, returning the folder status.
     *
     * @param in Stream holding the WBXML document.
     * @return Status read from the document.
     * @throws IOException if the document is not a FolderSync document or
     *             cannot be read.
     */
    public ResultStatus parseFolder(InputStream in) throws IOException {
    	setInput(in);

        // Only a document opening with tag 0x145 is accepted. Anything else throws an IOException
        // that has no message.
        if (nextTag(0) != 0x145) {
            throw new IOException();
        }

        ResultStatus status = new ResultStatus();
        // Several 0x14A sections all write into the same status object.
        while (nextTag(0) != 3) {
            if (tag == 0x14A) {
            	readFolderBody(status);
            } else {
            	skipTag();
            }
        }
        return status;
    }

    private void readFolderBody(ResultStatus status) throws IOException {
        while (nextTag(0x14A) != 3) {
            // A repeated field calls its setter again with the newer value.
            if (tag == 0x14B) {
                status.setStatus(getValueInt());
            } else if (tag == 0x147) {
                status.setDescription(getValue());
            } else if (tag == 0x14C) {
                status.setCode(getValue());
            } else {
            	skipTag();
            }
        }
    }
}
