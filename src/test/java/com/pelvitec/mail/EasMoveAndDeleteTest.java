package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mail moved and deleted on the device: MoveItems and the delete reach the server. */
@RunWith(RobolectricTestRunner.class)
public class EasMoveAndDeleteTest extends EasAccountSetup {
    @Test
    public void movingAndDeletingGoToTheServer() throws Exception {
        addAccount();
        // Deleted on the device while the first Syncs may still run: the server moves it to
        // Deleted Items.
        message("Report").delete();
        waitFor(() -> "3".equals(serverItem("Report").folderId));
        assertEquals("3", serverItem("Report").folderId);
        // Moved on the device into Projects: the server gets MoveItems and files it there.
        message("Welcome").moveToFolder(folderId("Projects"));
        waitFor(() -> "8".equals(serverItem("Welcome").folderId));
        assertTrue(server.getCommands().contains("MoveItems"));
        assertEquals("8", serverItem("Welcome").folderId);
    }
}
