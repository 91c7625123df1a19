package com.pelvitec.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Serializer;

import org.junit.Test;

/**
 * A file transfer invitation as the relay carries it.
 */
public class Z7FileTransferInviteRequestTest {

    @Test
    public void filesKeepTheirOrderNamesAndSizes() throws Exception {
        Z7FileTransferInviteRequest invite = new Z7FileTransferInviteRequest();
        invite.setSessionId("s1");
        invite.addFile("a.jpg", 1200);
        invite.addFile("b.txt", 0);

        Z7FileTransferInviteRequest received =
                new Z7FileTransferInviteRequest((IntArrayMap) Serializer.decode(Serializer.encode(invite)));
        assertEquals("s1", received.getSessionId());
        assertEquals(2, received.getNumberOfFile());
        assertEquals("b.txt", received.getFileName(1));
        assertEquals(1200, received.getFileSize(0));
        assertEquals(0, received.getFileSize(1));
        assertNull(received.getFileName(2));
        assertEquals(-1, received.getFileSize(-1));
    }
}
