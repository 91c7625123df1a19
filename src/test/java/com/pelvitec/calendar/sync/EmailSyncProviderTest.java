package com.pelvitec.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.mail.service.eas.AddressParser;
import com.pelvitec.mail.service.eas.EasLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Email items of WBXML Sync and ItemOperations responses, read as SyncTarget and MailFetcher read
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSyncProviderTest {

    @Before
    public void setUp() {
        // As EasAccount and Z7Service set them at start.
        LoggerRegistry.setDefaultLogger(EasLogger.getInstance());
        EmailAddress.setAddressParser(new AddressParser());
    }

    @Test
    public void readsSyncCommandsAndChangeResults() throws Exception {
        CaptureBuffer out = new CaptureBuffer();
        out.start(5).start(28).start(15).data(11, "7").data(18, "5").start(22);
        out.start(7).data(13, "5:1").start(29)
                .data(150, "\"Ann Lee\" <ann@example.com>").data(152, "Bob <bob@example.com>")
                .data(148, "Hello").data(143, "2012-03-05T14:30:00.000Z").data(146, 2).data(149, 1)
                // Unknown, nested: skipped whole.
                .start(155).data(156, "Blue").end()
                .start(1102).start(1103).data(1104, "a.pdf").data(1105, "5:1:0").data(1106, 1).data(1100, 1234).end().end()
                .start(1098).data(1094, 2).data(1100, 300).data(1101, 1).data(1099, "<b>Hi</b>").end()
                .start(186).data(187, 2).end()
                .end().end();
        out.start(9).data(13, "5:2").end();
        out.end();
        out.start(6).start(8).data(13, "5:3").data(14, 7).end().end();
        out.end().end().end().done();

        SyncResponse response = new SyncResponse();
        boolean more = new EmailSyncProvider(null).parseResponse(response, new ByteArrayInputStream(out.copyBytes()));

        assertFalse(more);
        assertEquals("7", response.getValue());
        List added = response.getCollection().getNewItems();
        assertEquals(1, added.size());
        EmailMessage msg = (EmailMessage) added.get(0);
        assertEquals("5:1", msg.getServerId());
        assertEquals("5", msg.getParentId());
        assertEquals("Hello", msg.getSubject());
        assertEquals("ann@example.com", msg.getTo()[0].getAddress());
        assertEquals("Ann Lee", msg.getTo()[0].getDisplayName());
        assertEquals("bob@example.com", msg.getFrom().getAddress());
        assertEquals(1330957800000L, msg.getDate().longValue());
        assertEquals(2, msg.getIntValue());
        assertTrue(msg.isWbxmlEnabled());
        assertTrue(msg.isFlagged());
        assertEquals("<b>Hi</b>", msg.getBody());
        assertTrue(msg.isRead());
        assertEquals(291, msg.getMissingBodySize());
        Attachment att = (Attachment) msg.getAttachments().get(0);
        assertEquals("a.pdf", att.fileName);
        assertEquals("5:1:0", att.contentLocation);
        assertEquals(1234, att.size);
        assertEquals("application/pdf", att.contentType);

        EmailMessage deleted = (EmailMessage) response.getCollection().getDeletedItems().get(0);
        assertEquals("5:2", deleted.getServerId());
        SimplePropertyNode change = (SimplePropertyNode) response.getChanges().getChanges().iterator().next();
        assertEquals("5:3", change.getServerId());
        assertEquals(Integer.valueOf(7), change.getStatus());
    }

    @Test
    public void fetchedMimeGoesThroughBodyHandlers() throws Exception {
        final File dir = Files.createTempDirectory("cache").toFile();
        String mime = "Content-Type: multipart/related; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/html; charset=utf-8\r\n\r\n<p>Hi <img src=\"cid:logo1\"></p>\r\n"
                + "--b1\r\nContent-Type: image/png; name=\"logo.png\"\r\nContent-ID: <logo1>\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\niVBORw0KGgo=\r\n"
                + "--b1--\r\n";
        CaptureBuffer out = new CaptureBuffer();
        out.start(1285).data(1293, 1).start(1294).start(1286).data(1293, 1).data(18, "5").data(13, "5:1")
                .start(1291)
                .start(1102).start(1103).data(1104, "logo.png").data(1105, "5:1:0").data(1100, 8).end().end()
                .data(183, 0).data(182, mime).data(148, "After MIME")
                .end().end().end().end().done();

        EmailMessage msg = fetched(new MailFetcher(null, (message, fileName) -> new File(dir, message.getServerId() + "_" + fileName)), "5:1", out);
        assertEquals("inbox", msg.getParentId());
        assertEquals("<p>Hi <img src=\"cid:logo1\"></p>", msg.getBody());
        assertTrue(msg.isRead());
        assertEquals("After MIME", msg.getSubject());
        Attachment att = (Attachment) msg.getAttachments().get(0);
        assertTrue(att.inline);
        assertEquals("logo1", att.uniqueId);
        File saved = new File(dir, "5:1_logo.png");
        assertEquals(saved.getAbsolutePath(), att.fileReference);
        assertEquals(8, saved.length());
    }

    @Test
    public void textAfterAForwardedMessageIsTheBody() throws Exception {
        String mime = "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: message/rfc822\r\n\r\n"
                + "Subject: Old\r\nContent-Type: text/plain\r\n\r\nForwarded text\r\n"
                + "--b1\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nMy note\r\n"
                + "--b1--\r\n";
        CaptureBuffer out = new CaptureBuffer();
        out.start(1285).data(1293, 1).start(1294).start(1286).data(1293, 1).data(18, "5").data(13, "5:2")
                .start(1291).data(183, 0).data(182, mime).end()
                .end().end().end().done();

        EmailMessage msg = fetched(new MailFetcher(null, null), "5:2", out);
        assertEquals("My note", msg.getBody());
        assertFalse(msg.isRead());
    }

    /** Runs the fetcher over one ItemOperations answer for a message of the inbox. */
    private static EmailMessage fetched(MailFetcher fetcher, String serverId, CaptureBuffer out) throws Exception {
        EmailMessage requested = new EmailMessage(serverId);
        requested.setParentId("inbox");
        List result = new ArrayList();
        fetcher.parseItemOperations(Collections.singletonList(requested), result, new ByteArrayInputStream(out.copyBytes()));
        return (EmailMessage) result.get(0);
    }
}
