package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import android.content.ContentValues;
import android.net.Uri;
import com.pelvitec.Z7.mail.service.AttachmentInfoBuilder;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.MailService;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reply and a forward written on the device go out as SmartReply and SmartForward. */
@RunWith(RobolectricTestRunner.class)
public class EasSmartReplyForwardTest extends EasAccountSetup {
    @Test
    public void replyAndForwardGoAsSmartReplyAndSmartForward() throws Exception {
        addAccount();
        sendAnswer(1, "Welcome", "Re: Welcome");
        waitFor(() -> server.getSent().size() >= 1);
        sendAnswer(3, "Report", "Fw: Report");
        waitFor(() -> server.getSent().size() >= 2);
        assertEquals(List.of("SmartReply:alice@example.com:Re: Welcome", "SmartForward:alice@example.com:Fw: Report"),
                server.getSent());
    }

    @Test
    public void mailWhoseAttachmentFileIsGoneIsNotSentWithoutIt() throws Exception {
        addAccount();
        // A new mail with a file attached as EmailEditor attaches it; the file is gone before the send.
        ContentValues values = new ContentValues();
        values.put("account_id", 1);
        values.put("_to", "alice@example.com");
        values.put("subject", "Plan");
        values.put("body", "Attached.");
        values.put("has_attachments", 1);
        EmailDataHolder draft = new EmailDataHolder();
        draft.putValues(values);
        final Uri[] uri = new Uri[1];
        MailService mail = client.getEngine(1);
        mail.insertEmail(draft, result -> uri[0] = (Uri) result);
        waitFor(() -> uri[0] != null);
        AttachmentInfoBuilder attachment = new AttachmentInfoBuilder();
        attachment.setFileName("plan.pdf");
        attachment.setSize(10L);
        attachment.setUri(Uri.fromFile(new File(app.getFilesDir(), "plan.pdf")).toString());
        mail.saveAttachment(uri[0], attachment);
        mail.checkExists(uri[0], result -> { });
        // A reply sent after it goes out; the mail without its attachment does not.
        sendAnswer(1, "Welcome", "Re: Welcome");
        waitFor(() -> server.getSent().contains("SmartReply:alice@example.com:Re: Welcome"));
        assertEquals(List.of("SmartReply:alice@example.com:Re: Welcome"), server.getSent());
    }
}
