/*
 * Parses a folder reply stream into a MeetingResponseReply. The first advance must return 519, or
 * an IOException with no message is thrown. Each top-level tag 522 is read by readFolderList,
 * which sets the status from 523, the message from 517 and the request id from 520, skipping
 * anything else. A later 522 or a repeated child overwrites earlier values on the same object.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.model.MeetingResponseReply;

import java.io.IOException;
import java.io.InputStream;

public class FolderParser extends Parser {

    public MeetingResponseReply parseFolders(InputStream in) throws IOException {

        setInput(in);

        if (advance(0) != 519) {
            throw new IOException();
        }

        MeetingResponseReply folders = new MeetingResponseReply();

        while (advance(0) != 3) {

            if (tag == 522) {

                readFolderList(folders);

            } else {

                skip();
            }
        }
        return folders;
    }

    public void readFolderList(MeetingResponseReply folders) throws IOException {

        while (advance(522) != 3) {

            if (tag == 523) {
                folders.setStatus(readInt());
            } else if (tag == 517) {
                folders.setMessage(readText());
            } else if (tag == 520) {
                folders.setRequestId(readText());
            } else {
                skip();
            }
        }
    }

}
