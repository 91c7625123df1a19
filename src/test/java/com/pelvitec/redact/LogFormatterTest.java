package com.pelvitec.redact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.util.FeedEntry;

import org.junit.Test;

/**
 * Entries in the logs: personal text is cut down to its ends.
 */
public class LogFormatterTest {

    @Test
    public void masksImBodiesAndMessageSubjects() {
        FeedEntry im = new FeedEntry();
        im.put(Z7Base.IM_MESSAGE_BODY, "hello there");
        im.put(1, "kept");
        assertEquals("{1=kept," + Z7Base.IM_MESSAGE_BODY + "=he***e}", LogFormatter.formatMasked(im));

        SyncItemData mail = new SyncItemData();
        mail.put(Z7Base.SUBJECT, "Quarterly results");
        mail.put(Z7Base.LOCATION, "Room");
        FeedEntry sync = new FeedEntry();
        sync.put(2, mail);
        String text = LogFormatter.formatUnmasked(sync);
        assertTrue(text, text.contains(Z7Base.SUBJECT + "=Quarter***ts"));
        assertTrue(text, text.contains(Z7Base.LOCATION + "=Room"));
        assertEquals("ab", LogFormatter.mask("ab", MaskType.IM_BODY));
    }
}
