package com.pelvitec.calendar.sync;

import com.pelvitec.codec.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.field.ContentDispositionField;
import org.apache.james.mime4j.message.Header;
import org.apache.james.mime4j.parser.Field;

/**
 * The mime4j MessageHandler parses event from the underlying message and invokes the appropriate methods on this
 * object's to handle them. The MessageHandler class acts as a forwarder, cooperating with the more-or-less stateless
 * version-specific handlers to perform the function of reading data from the MimeParser and handing it off to those for
 * further processing.
 */
abstract class PartHandler {
    final MessageBodyHandler handler;
    private final Header header;

    public PartHandler(MessageBodyHandler handler, Header header) {
        super();
        this.handler = handler;
        this.header = header;
    }

    /**
     * The Content-Type name parameter wins. The fallback reads the header argument, the
     * part's own header.
     */
    protected String getPartName(BodyDescriptor bd, Header header) {
        String name = bd.getContentTypeParameters().get("name");
        if (name == null) {
            Field fldCD = header.getField("Content-Disposition");
            name = (fldCD != null) ? ((ContentDispositionField) fldCD).getFilename() : null;
        }
        return name;
    }

    protected boolean saveToFile(File tmpAttachment, InputStream source) throws IOException {
        // Prepare the attachment file
        if (tmpAttachment.exists()) {
            tmpAttachment.delete();
        } else {
            tmpAttachment.getParentFile().mkdirs();
        }

        // Save the data into the file
        FileOutputStream sink;

        try {
            sink = new FileOutputStream(tmpAttachment);
        } catch (FileNotFoundException e) {
            MessageBodyHandler.LOG.warn("MimeContentHandler", "Save attachment: can't open file for writing: "
                    + tmpAttachment.getAbsolutePath() + "; Reason: " + e.getMessage());
            // An unopenable file gives false rather than an exception; read and write errors still
            // propagate.
            return false;
        }
        try {
            // 1k buffer for file io
            byte[] buffer = new byte[1024];
            int bytesIn;

            // The loop ends on end of stream, and also on a zero-length read.
            while ((bytesIn = source.read(buffer)) > 0) {
                sink.write(buffer, 0, bytesIn);
            }
            return true;
        } finally {
            // Flush failures are ignored so that the stream is always closed.
            try {
                sink.flush();
            } catch (IOException e) {
            }
            IoUtils.closeQuietly(sink);
        }
    }

    public abstract boolean handleBody(BodyDescriptor bd, InputStream in, Header header) throws IOException;

}
