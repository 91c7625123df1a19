package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.pelvitec.Z7.app.AccountDetailsActivity;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.email.EmailFront;
import com.pelvitec.Z7.app.email.EmailHomeAccountMenuTest;
import com.pelvitec.Z7.app.email.EmailHomeActivity;
import com.pelvitec.Z7.app.email.RealTabs;
import com.pelvitec.Z7.app.email.UiWithEngine;
import com.pelvitec.Z7.service.push.EngineClient;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;
import com.valrevio.Z7.WithEngine;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.relay.RelayStandIn;

/**
 * An account whose subscription has expired, made with the setup wizard at the relay: the relay
 * takes the sign-in, then refuses the account's requests as expired, and the wizard's connector
 * list opens the disclaimer, which is accepted only once ticked; the account's status page says it
 * expired and opens the renewal. (A class of its own: after it, a later test of the same JVM at
 * times found that its engine never reached its relay.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class })
public class SubscriptionExpiredFromRelayTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopRelay() {
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void expiredSubscriptionOpensTheDisclaimerFromTheConnectorList() throws Exception {
        relay.start(0);
        EngineProcess.relayBrand(app);
        EngineClient.useRelay(app, EngineProcess.start(app), relay);

        // max@acme.example's subscription has expired: Acme's endpoint takes the sign-in.
        ProvConnectorsList list = connectorList();
        assertTrue("the relay's connectors are listed", await(() -> list.findViewById(android.R.id.list) != null
                && ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() > 0));
        ListView connectors = (ListView) list.findViewById(android.R.id.list);
        connectors.performItemClick(null, 0, connectors.getAdapter().getItemId(0));
        ProvLogin login = start(ProvLogin.class, shadowOf(list).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.user_name)).setText("max@acme.example");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.next_button).performClick();
        assertTrue("the account expired", await(() -> !SubscriptionStatus.isSubscriptionValid(app)));

        // The connector list now opens the disclaimer (after the expiry's error page).
        ProvConnectorsList again = connectorList();
        Intent[] toDisclaimer = {null};
        assertTrue("the disclaimer opens", await(() -> (toDisclaimer[0] = shadowOf(again).getNextStartedActivity()) != null
                && ProvWebDisclaimer.class.getName().equals(toDisclaimer[0].getComponent().getClassName())));
        ProvWebDisclaimer disclaimer = start(ProvWebDisclaimer.class, toDisclaimer[0]);
        assertFalse(disclaimer.findViewById(R.id.accept_button).isEnabled());
        ((CheckBox) disclaimer.findViewById(R.id.accept_checkbox)).setChecked(true);
        disclaimer.findViewById(R.id.accept_button).performClick();
        assertTrue(disclaimer.isFinishing());
        assertTrue(SubscriptionStatus.isDisclaimerAccepted(app));
        // Accepted once, the page does not show again.
        assertTrue(start(ProvWebDisclaimer.class, toDisclaimer[0]).isFinishing());

        // The account's status page, from the home's account menu, says it expired and offers the renewal.
        UiWithEngine.mainThreadAsUi();
        EmailFront front = start(EmailFront.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(Looper.getMainLooper()).idle();
        EmailHomeActivity home = (EmailHomeActivity) front.getCurrentActivity();
        home.onContextItemSelected(EmailHomeAccountMenuTest.accountMenu(home, home.findViewById(R.id.provider_list))
                .findItem(R.id.account_menu_status));
        AccountDetailsActivity status = start(AccountDetailsActivity.class, shadowOf(home).getNextStartedActivity());
        TextView expired = status.findViewById(R.id.account_expired);
        assertTrue(await(() -> expired.getVisibility() == View.VISIBLE));
        assertEquals("Your subscription has expired.", expired.getText().toString());
        status.findViewById(R.id.button_renew_subscription).performClick();
        assertEquals(ProvSubscriptionRenewal.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    /** The relay's connector list, opened with the intent of the wizard's page that lists connectors. */
    private ProvConnectorsList connectorList() {
        Provisioning wizard = start(Provisioning.class,
                new Intent("com.valrevio.Z7.action.ADD_ACCOUNT").setClass(app, Provisioning.class).putExtra("filter", 1));
        return start(ProvConnectorsList.class, shadowOf(wizard).getNextStartedActivity());
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets the program run until the condition holds, for at most 15 s, as the wizard test does. */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        return RelaySetupWizardTest.awaitWithAlarms(app, condition);
    }
}
