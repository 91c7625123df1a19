package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasLoginActivity;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The setup wizard as a new user walks it: each page shows its content and opens the next. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningWizardTest {

    private static Intent page(Class<?> cls, Intent from) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (from != null) {
            i.putExtras(from);
        }
        return i;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent next(Activity a) {
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent scope(int filter) {
        ProvisioningState state = ProvisioningState.create(filter);
        return new Intent().putExtra("filter", filter).putExtra("prov_id", state.getId());
    }

    @Test
    public void newUserGoesFromWelcomeToTheActiveSyncSignIn() {
        // Launcher without an account: Provisioning opens the welcome page first.
        Intent launch = page(Provisioning.class, null).putExtra("filter", 1).putExtra("prov_go_to_inbox", true);
        Intent toWelcome = next(Robolectric.buildActivity(Provisioning.class, launch).create().get());
        assertEquals(ProvWelcome.class.getName(), toWelcome.getComponent().getClassName());
        assertTrue(toWelcome.hasExtra("prov_id"));

        // Welcome, then terms, then the connector list from resources (no phone page without a relay).
        ProvWelcome welcome = start(ProvWelcome.class, toWelcome);
        assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.body)).getText().toString());
        welcome.findViewById(R.id.next_button).performClick();
        assertEquals("Terms of use", ((TextView) welcome.findViewById(R.id.body)).getText().toString());
        welcome.findViewById(R.id.next_button).performClick();
        Intent toList = next(welcome);
        assertEquals(ProvPredefinedConnectorsList.class.getName(), toList.getComponent().getClassName());

        // The built-in ActiveSync connector is picked at once and leads to the work-email page.
        Intent toWork = next(start(ProvPredefinedConnectorsList.class, toList));
        assertEquals(ProvWE.class.getName(), toWork.getComponent().getClassName());
        assertTrue(toWork.getBooleanExtra("eas", false));

        ProvWE work = start(ProvWE.class, toWork);
        work.findViewById(R.id.owa).performClick();
        Intent toEas = next(work);
        assertEquals(ProvEasActivity.class.getName(), toEas.getComponent().getClassName());

        // The e-mail address splits into user name and server for the credentials page.
        ProvEasActivity eas = start(ProvEasActivity.class, toEas);
        ((EditText) eas.findViewById(R.id.email)).setText("jane@127.0.0.1");
        eas.findViewById(R.id.next_button).performClick();
        Intent toLogin = next(eas);
        assertEquals(ProvEasLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        ProvCredentials credentials = ProvisioningState.get(toLogin.getIntExtra("prov_id", -1)).getCredentials();
        assertEquals("jane", credentials.getUserName());
        assertEquals("127.0.0.1", credentials.getDomain());
    }

    @Test
    public void addedAccountGoesThroughNicknameToTheInbox() {
        Intent launch = page(Provisioning.class, null).putExtra("filter", 1).putExtra("prov_go_to_inbox", true);
        Provisioning flow = Robolectric.buildActivity(Provisioning.class, launch).create().get();
        Intent first = next(flow);
        shadowOf(flow).receiveResult(first, Activity.RESULT_OK, new Intent().putExtra("account_id", 7));
        Intent toNickname = next(flow);
        assertEquals(ProvNickname.class.getName(), toNickname.getComponent().getClassName());
        assertEquals(7, toNickname.getIntExtra("account_id", 0));

        shadowOf(flow).receiveResult(toNickname, Activity.RESULT_OK, null);
        Intent inbox = next(flow);
        assertEquals("com.valrevio.Z7.ACTION_EMAIL", inbox.getAction());
        assertEquals(7, inbox.getIntExtra("account_id", 0));
        assertTrue(flow.isFinishing());
    }

    @Test
    public void addAccountActionSkipsTheWelcome() {
        Intent launch = page(Provisioning.class, null).setAction("com.valrevio.Z7.action.ADD_ACCOUNT");
        Intent first = next(Robolectric.buildActivity(Provisioning.class, launch).create().get());
        assertEquals(ProvPredefinedConnectorsList.class.getName(), first.getComponent().getClassName());
        assertEquals(1, first.getIntExtra("filter", 0));
    }

    /** The ActiveSync address page as the connector list and the work page open it. */
    private static Intent easPage() {
        Intent toWork = next(start(ProvPredefinedConnectorsList.class, page(ProvPredefinedConnectorsList.class, scope(1))));
        return page(ProvEasActivity.class, toWork);
    }

    /** The sign-in pages' field checks: each refusal keeps the user on the page. */
    @Test
    public void signInPagesRefuseIncompleteOrInvalidFields() {
        // The ActiveSync address page wants a valid e-mail address.
        ProvEasActivity eas = start(ProvEasActivity.class, easPage());
        ((EditText) eas.findViewById(R.id.email)).setText("not-an-address");
        eas.findViewById(R.id.next_button).performClick();
        assertNull(next(eas));
        assertEquals(eas.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());

        // The ActiveSync credentials page wants an http(s) server and a password.
        ((EditText) eas.findViewById(R.id.email)).setText("jane@example.org");
        eas.findViewById(R.id.next_button).performClick();
        ProvEasLoginActivity easLogin = start(ProvEasLoginActivity.class, next(eas));
        EditText server = (EditText) easLogin.findViewById(R.id.server);
        assertEquals("https://example.org", server.getText().toString());
        server.setText("example.org");
        ((EditText) easLogin.findViewById(R.id.password)).setText("secret");
        Button nextButton = (Button) easLogin.findViewById(R.id.next_button);
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();
        // Without http(s) the page reports the error and creates no account.
        Intent error = next(easLogin);
        assertNotNull(error);
        assertEquals("com.pelvitec.Z7.app.ErrorActivity", error.getComponent().getClassName());
        ((EditText) easLogin.findViewById(R.id.password)).setText("");
        assertFalse(nextButton.isEnabled());

        // The connector sign-in page wants every field.
        Intent toWork = next(start(ProvPredefinedConnectorsList.class, page(ProvPredefinedConnectorsList.class, scope(1))));
        ProvLogin login = start(ProvLogin.class, page(ProvLogin.class, toWork).putExtra("connector", true));
        ((EditText) login.findViewById(R.id.user_name)).setText("jane");
        // The Next button stays disabled; Enter in the password field still submits.
        assertFalse(login.findViewById(R.id.next_button).isEnabled());
        login.getNextClickListener().onClick(null);
        assertEquals(login.getString(R.string.fill_all_values), ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
    }

    @Test
    public void easLoginBundleCarriesNoServerChoice() {
        ProvEasActivity eas = start(ProvEasActivity.class, easPage());
        ((EditText) eas.findViewById(R.id.email)).setText("jane@example.org");
        eas.findViewById(R.id.next_button).performClick();
        ProvLogin login = start(ProvEasLoginActivity.class, next(eas));
        // The engine appends a "server" to a user name without '@': this page has no server list.
        android.os.Bundle data = login.buildLoginBundle("jane", "secret", "jane@example.org", "");
        assertFalse(data.containsKey("server"));
        assertEquals("jane", data.getString("username"));
        assertEquals(8, data.getInt("account_scope"));
    }

    @Test
    public void nicknamePageOffersTheSyncChoices() {
        Intent in = page(ProvNickname.class, scope(1)).putExtra("account_id", 7).putExtra("nickname", "Work mail");
        ProvNickname nickname = start(ProvNickname.class, in);
        assertEquals("Work mail", ((TextView) nickname.findViewById(R.id.nickname)).getText().toString());
        // Push first, then the pull intervals, then manual.
        Spinner sync = (Spinner) nickname.findViewById(R.id.spinner_synchronize);
        assertEquals("Push", sync.getAdapter().getItem(0).toString());
        assertEquals(6, sync.getAdapter().getCount());
    }
}
