package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.pelvitec.Z7.app.AccountDetailsActivity;
import com.pelvitec.Z7.app.provisioning.ProvUpgrade;
import com.pelvitec.Z7.common.FeatureFlags;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.relay.RelayStandIn;

/**
 * The email home's menus on an account: pause and resume and its details (re-login, once the
 * server refuses the password: EasAccountScreensTest); the frame of a forced upgrade that the
 * relay offers, asked for with the update item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class EmailHomeAccountMenuTest extends WithEngine {

    /** Ticks or clears the account's box in the pause (or resume) dialog and confirms it. */
    private static void pauseDialog(EmailHomeActivity home, int menuItem, boolean paused) {
        shadowOf(home).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView accounts = dialog.findViewById(R.id.im_sign_out_accouunt_list);
        assertEquals(1, accounts.getAdapter().getCount());
        View row = accounts.getAdapter().getView(0, null, accounts);
        assertEquals("Work", ((TextView) row.findViewById(R.id.im_signout_account_list_item_text)).getText().toString());
        ((CheckBox) row.findViewById(R.id.im_signout_account_list_item_checkbox)).setChecked(paused);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean paused(Application app) {
        return PreferencesProvider.forAccount(app, 5).getBoolean("paused", false);
    }

    /** The account row's long-press menu, as Android builds it. */
    public static ContextMenu accountMenu(EmailHomeActivity home, ListView accounts) {
        View row = accounts.getAdapter().getView(0, null, accounts);
        ContextMenu menu = new ContextMenuBuilder(home);
        home.onCreateContextMenu(menu, accounts, new AdapterView.AdapterContextMenuInfo(row, 0,
                accounts.getAdapter().getItemId(0)));
        return menu;
    }

    @Test
    public void homePausesResumesAndOpensAnAccountsDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.previousRun(app);
        UiWithEngine.startProgram();
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EmailHomeActivity home = (EmailHomeActivity) front.getCurrentActivity();
        ListView accounts = home.findViewById(R.id.provider_list);

        // pause, then resume the account
        pauseDialog(home, R.id.account_menu_pause, true);
        assertTrue(UiWithEngine.until(() -> paused(app)));
        pauseDialog(home, R.id.account_menu_resume, false);
        assertTrue(UiWithEngine.until(() -> !paused(app)));

        // the account's details
        ContextMenu menu = accountMenu(home, accounts);
        assertFalse(menu.findItem(R.id.account_menu_relogin).isVisible());
        home.onContextItemSelected(menu.findItem(R.id.account_menu_status));
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(5, details.getIntExtra("account_id", -1));
        AccountDetailsActivity shown = Robolectric.buildActivity(AccountDetailsActivity.class, details).setup().get();
        assertEquals("Work", ((TextView) shown.findViewById(R.id.acc_nickname)).getText().toString());
    }

    @Test
    public void forcedUpgradeFromTheRelayOpensTheStore() throws Exception {
        RelayStandIn relay = new RelayStandIn();
        relay.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            EngineProcess.relayBrand(app);
            ClientContext client = EngineProcess.start(app);
            EngineClient.account(app, client, relay);
            UiWithEngine.mainThreadAsUi();
            EmailFront front = Robolectric.buildActivity(EmailFront.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            EmailHomeActivity home = (EmailHomeActivity) front.getCurrentActivity();
            View frame = home.findViewById(R.id.upgrade_frame);
            assertEquals(View.GONE, frame.getVisibility());

            // the relay now offers a forced upgrade of the running build; the home's update item
            // has the engine ask for it, and the engine's answer shows the frame and the prompt
            relay.offerUpgrade("android2x", FeatureFlags.SERVICE_ID_PRIMARY + "." + FeatureFlags.PORT_PRIMARY + "."
                    + FeatureFlags.CODE_PRIMARY + "." + FeatureFlags.VERSION_PRIMARY, "28.45.100.1", 0, 7001L);
            Menu options = new MenuBuilder(home);
            home.onCreateOptionsMenu(options);
            home.onOptionsItemSelected(options.findItem(R.id.account_menu_update));
            assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> frame.getVisibility() == View.VISIBLE), 15));
            assertEquals(0, client.getUpgradePreferences().getLatestType());
            assertEquals(ProvUpgrade.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            // its frame opens the upgrade screen, whose button opens the store
            frame.performClick();
            Intent upgrade = shadowOf(home).getNextStartedActivity();
            assertEquals(ForceUpgradeEmailFront.class.getName(), upgrade.getComponent().getClassName());
            ForceUpgradeEmailFront screen = Robolectric.buildActivity(ForceUpgradeEmailFront.class, upgrade).setup().get();
            screen.findViewById(R.id.hotmail_upgrade_btn).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
            assertTrue(screen.isFinishing());
        } finally {
            relay.stop();
            EngineClient.release();
        }
    }
}
