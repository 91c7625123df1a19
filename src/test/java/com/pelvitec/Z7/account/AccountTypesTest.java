package com.pelvitec.Z7.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.pelvitec.Z7.app.ClientBroadcastHandlerService;
import com.pelvitec.Z7.app.ClientBroadcastReceiver;
import com.pelvitec.Z7.common.contract.Accounts;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account that the engine announces is paired with the system's accounts under its type
 * (AccountHelper, as ClientBroadcastHandlerService and the screens use it), and removed with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTypesTest {

    /** As the manifest's receiver hands the broadcast to its service, which handles it. */
    private static void broadcast(Application app, Intent intent) throws Exception {
        new ClientBroadcastReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null
                || !ClientBroadcastHandlerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        ClientBroadcastHandlerService service = Robolectric
                .buildIntentService(ClientBroadcastHandlerService.class, started).create().get();
        Method handle = ClientBroadcastHandlerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
    }

    @Test
    public void addedAccountIsPairedUnderItsTypeAndRemovedWithIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues account = new ContentValues();
        account.put("account_id", 5);
        account.put("name", "Work");
        account.put("name_id", "eas");
        account.put("email", "test@example.com");
        account.put("scope", 1);
        account.put("status", 1);
        account.put("client_id", 1);
        app.getContentResolver().insert(Accounts.accountsUri, account);

        broadcast(app, new Intent("com.valrevio.Z7.ACCOUNT_ADDED").putExtra("account_id", 5));
        Account[] paired = AccountManager.get(app).getAccountsByType("com.valrevio.Z7.eas");
        assertEquals(1, paired.length);
        assertEquals("test@example.com", paired[0].name);
        // a settings screen opened from the system's account list finds the app's account id
        assertEquals(5, AccountHelper.getInstance(app).getAccountId(paired[0]));

        broadcast(app, new Intent("com.valrevio.Z7.ACCOUNT_REMOVED").putExtra("account_id", 5)
                .putExtra("am_account_type", "com.valrevio.Z7.eas"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.valrevio.Z7.eas").length);
    }
}
