package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.pelvitec.Z7.common.contract.Search;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact search screen's search asks the server's directory (Search, GAL). */
@RunWith(RobolectricTestRunner.class)
public class EasDirectorySearchTest extends EasAccountSetup {
    @Test
    public void contactSearchAsksTheDirectory() throws Exception {
        // The device's contacts (EasAccountSetup), which the search looks in first, hold none.
        addAccount();
        // As ContactSearch starts it (not picking: a contact search).
        client.getCallbacks().sendByName("Bob", false, null);
        waitFor(() -> !searchRows().isEmpty());
        assertTrue(server.getCommands().contains("Search"));
        // The directory's match, under the name the search rows take from it (its address).
        assertEquals(List.of("bob@example.com"), searchRows());
    }
}
