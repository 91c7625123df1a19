package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.contacts.ContactRecord;
import com.pelvitec.eas.contacts.PersonName;

import java.io.IOException;

public class WbxmlEncoder {
    
    /**
     * Encode a WBXML stream for a contact record.
     *
     * @param contact Contact record whose name is encoded.
     * @return Encoded WBXML bytes.
     * @throws IOException if writing fails.
     */
    public static byte[] encodeContact(ContactRecord contact) throws IOException {
        CaptureBuffer sb = new CaptureBuffer();
        // Opens 0x485 and writes an empty 0x487 inside 0x49D. Both inner tags are closed before
        // the name, so the name section sits directly under 0x485.
        sb.start(0x485);
        sb.start(0x49D);
        sb.start(0x487);
        sb.end();
        sb.end();

        // Write the name properties, if any.
        PersonName pNameCch = contact.getName();
        if (pNameCch != null) {
            encodeName(sb, pNameCch);
        }

        // Closes the outer 0x485. Every start must be matched by exactly one end.
        sb.end();

        // Called only after every start has been closed.
        sb.done();

        return sb.copyBytes();
    }

    /**
     * Encode the name options out to the capturebuffer.
     *
     * @param sb Buffer to write to.
     * @param name Name container containing the name parameters.
     * @throws IOException
     */
    private static void encodeName(CaptureBuffer sb, PersonName name)
    throws IOException {
        // Writes 0x496 then 0x488 and closes both before returning, which leaves the caller's
        // nesting unchanged. Null name parts are omitted, not written empty.
        sb.start(0x496);
        sb.start(0x488);

        if (name.getFirstName() != null)
            sb.data(0x497, name.getFirstName());

        if (name.getLastName() != null)
            sb.data(0x498, name.getLastName());

        if (name.getNickname() != null)
            sb.data(0x499, name.getNickname());

        if (name.getMiddleName() != null)
            sb.data(0x49A, name.getMiddleName());

        if (name.getDisplayName() != null)
            sb.data(0x49B, name.getDisplayName());

        if (name.getSuffix() != null)
            sb.data(0x49C, name.getSuffix());

        sb.end();
        sb.end();
    }
}
