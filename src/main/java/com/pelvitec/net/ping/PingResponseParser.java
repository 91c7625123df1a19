/*
 * Reads a ping response from the input stream into a PingResult, throwing IOException unless the
 * first tag is the ping response. Unknown tags are skipped together with their content.
 */
package com.pelvitec.net.ping;

import com.pelvitec.eas.protocol.parser.Parser;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PingResponseParser extends Parser {

    // reads the folder ids (tag 842) inside the folders tag (841)
    public void readFolders(ArrayList destList) throws IOException {
        // Collects the value of each folder id until nextTag returns 3 for the end of the folders
        // element; other tags are skipped.
        do
            if(nextTag(841) == 3)
                return;
            else
            if(tag == 842)
                destList.add(getValue());
            else
                skipTag();
        while(true);
    }

    // 837: ping response, 839: status, 840: heartbeat, 845: folder limit, 841: folders
    public PingResult parseResponse(InputStream instream) throws IOException {
        setInput(instream);

        PingResult ret = new PingResult();
        // The folder list is always set, so callers get an empty list when the response names no
        // folders.
        ret.setFolders(new ArrayList());

        if(nextTag(0) != 837)
            throw new IOException();
        do
            if(nextTag(0) == 3)
                break;
            else
            if(tag == 839)
                ret.setStatus(getValueInt());
            else
            if(tag == 840)
                ret.setHeartbeat(getValueInt());
            else
            if(tag == 845)
                ret.setFolderLimit(getValueInt());
            else
            if(tag == 841)
                readFolders(ret.getFolders());
            else
                skipTag();
        while(true);
        return ret;
    }
    
}
