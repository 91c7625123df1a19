package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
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
}
