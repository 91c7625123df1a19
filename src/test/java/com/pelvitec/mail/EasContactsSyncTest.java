package com.pelvitec.mail;

import static org.junit.Assert.assertTrue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts sync turned on for the account's native account activates the contacts service. */
@RunWith(RobolectricTestRunner.class)
public class EasContactsSyncTest extends EasAccountSetup {
    @Test
    public void contactsSyncOnceTheirSyncIsOn() throws Exception {
        addAccountSyncing(android.provider.ContactsContract.AUTHORITY);
        // The engine activates the contacts service (258), and its EasAccount syncs the server's
        // Contacts collection (7).
        waitFor(() -> synced("7"));
        assertTrue(synced("7"));
    }
}
