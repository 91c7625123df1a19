package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.pelvitec.Z7.app.AccountDetailsActivity;
import com.pelvitec.Z7.app.AccountInformationActivity;
import com.pelvitec.Z7.app.AccountReloginActivity;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.mail.EasAccountSetup;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The email home's account screens with an ActiveSync account as the wizard adds it: its
 * information renames it in the engine, and once the server refuses its password, the home offers
 * re-login, its status page says so, and re-login with the new password signs in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class EasAccountScreensTest extends EasAccountSetup {

    private String account(String column) {
        try (Cursor c = app.getContentResolver().query(Accounts.accountsUri, new String[] {column}, "account_id=1",
                null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void accountInformationRenamesAndReloginSignsInAgain() throws Exception {
        addAccount();
        UiWithEngine.mainThreadAsUi();
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EmailHomeActivity home = (EmailHomeActivity) front.getCurrentActivity();
        ListView accounts = home.findViewById(R.id.provider_list);

        // the account's information: the menu's item opens its nickname dialog, and a new name
        // saved there has the engine rename the account
        String before = account("name");
        home.onContextItemSelected(EmailHomeAccountMenuTest.accountMenu(home, accounts).findItem(R.id.account_menu_info));
        AccountInformationActivity info = Robolectric.buildActivity(AccountInformationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText nickname = dialog.findViewById(R.id.nickname);
        assertEquals(before, nickname.getText().toString());
        nickname.setText("Work mail");
        dialog.findViewById(R.id.save_button).performClick();
        assertTrue(info.isFinishing());
        waitFor(() -> "Work mail".equals(account("name")));
        assertEquals("Work mail", account("name"));

        // the password was changed at the server: the list's check mail meets the refused sign-in,
        // and the home's menu offers re-login and its status page says so
        server.changePassword("secret2");
        front.selectById(1);
        shadowOf(Looper.getMainLooper()).idle();
        EmailListActivity list = (EmailListActivity) front.getCurrentActivity();
        Menu options = new MenuBuilder(list);
        list.onCreateOptionsMenu(options);
        list.onOptionsItemSelected(options.findItem(R.id.check_email));
        waitFor(() -> EmailHomeAccountMenuTest.accountMenu(home, accounts).findItem(R.id.account_menu_relogin).isVisible());
        assertEquals("4", account("status"));
        home.onContextItemSelected(EmailHomeAccountMenuTest.accountMenu(home, accounts).findItem(R.id.account_menu_status));
        AccountDetailsActivity status = Robolectric.buildActivity(AccountDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView line = status.findViewById(R.id.account_expired);
        waitFor(() -> line.getVisibility() == View.VISIBLE);
        assertEquals("Relogin required for Work mail", line.getText().toString());
        // re-login asks for the password in an empty password field
        home.onContextItemSelected(EmailHomeAccountMenuTest.accountMenu(home, accounts).findItem(R.id.account_menu_relogin));
        AccountReloginActivity relogin = Robolectric.buildActivity(AccountReloginActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText password = relogin.findViewById(R.id.password);
        assertEquals("", password.getText().toString());
        assertTrue(password.getTransformationMethod() != null);
        password.setText("secret2");
        relogin.findViewById(R.id.next_button).performClick();
        assertTrue(relogin.isFinishing());
        // the engine signs in with it: the server is asked again
        int commands = server.getCommands().size();
        waitFor(() -> server.getCommands().size() > commands && !"4".equals(account("status")));
        assertTrue(!"4".equals(account("status")));
    }
}
