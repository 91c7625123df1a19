package com.pelvitec.Z7.service.eas.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class AttachmentLoader
{
    private static final String[] attachmentColumns = { "file_name", "uri", "size" };
    
    /**
     * @throws IOException when a matched attachment's file cannot be opened or its stored uri is
     *             malformed, so the message is not sent without that content
     */
    public static void loadAttachments(EmailMessage message, Context context, int email_id)
    throws IOException
    {
        InputStream content = null;
        
        String key = String.valueOf(email_id);
        
        ContentResolver cr = context.getContentResolver();
        
        // Only rows with a stored uri are returned, and they are matched to the message's
        // attachments by file name.
        Cursor cursor = cr.query(Attachments.attachmentsUri, attachmentColumns, "email_id=?" + " AND uri not null", new String[] { key }, null);
        if (cursor != null) {
            try
            {
                while (cursor.moveToNext())
                {
                    String fileName = cursor.getString(0);
                    String uri = cursor.getString(1);
                    for (Attachment a : (List<Attachment>)message.getAttachments()) {
                        // A row with a null file_name throws NullPointerException here.
                        if (fileName.equals(a.fileName)) {
                            try
                            {
                                content = openAttachmentStream(context, uri);
                                // A file's size comes from available() on the freshly opened
                                // stream, before any read; a provider's stream may hold more than
                                // it has available, so its size is the one the row was given.
                                a.setSize(uri.startsWith("content://") ? cursor.getLong(2) : content.available());
                                // The open stream is handed to the attachment and not closed here,
                                // so whoever consumes the attachment must close it.
                                a.setContent(content);
                                
                                a.generateUniqueId();
                            }
                            catch (URISyntaxException e)
                            {
                                // A bad URI fails the load as an unopenable file does (the
                                // IOException passes to the caller).
                                throw new IOException(e);
                            }
                            // Only the first attachment with this file name is filled
                            break;
                        }
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }
    
    private static InputStream openAttachmentStream(Context context, String uri)
    throws FileNotFoundException, URISyntaxException
    {
        InputStream content;
        if (uri.startsWith("file://")) {
            content = new FileInputStream(new File(new URI(uri)));
        } else if (uri.startsWith("content://")) {
            content = context.getContentResolver().openInputStream(Uri.parse(uri));
        } else {
            content = context.openFileInput(uri);
        }
        return content;
    }
}
