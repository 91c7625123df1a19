package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The wizard's pages that the code opens without the relay, each from its intent as the manifest
 * declares it, with the checks the page makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A page of the wizard that Provisioning runs for email (its state's id in prov_id). */
    private static Intent wizardPage() {
        return new Intent().putExtra("prov_id", ProvisioningState.create(1).getId());
    }

    /** Clicks the dialog's button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the page that the manifest declares for the class. */
    private <T extends Activity> T open(Class<T> page, Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(intent).setClass(app, page), 0);
        assertEquals(page.getName(), info.activityInfo.name);
        T screen = Robolectric.buildActivity(page, new Intent(intent).setClass(app, page)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void setupWizardForOutsideAppsRunsTheEmailSetupAndReturnsItsOutcome() throws Exception {
        Z7SetupWizard wizard = open(Z7SetupWizard.class, new Intent());
        Intent toSetup = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Provisioning.class.getName(), toSetup.getComponent().getClassName());
        assertEquals(1, toSetup.getIntExtra("filter", 0));

        // The setup ends with a code other than OK or canceled: the caller gets OK, and the list
        // of the accounts there are (none here).
        shadowOf(wizard).receiveResult(toSetup, 7, null);
        // The list is collected off the UI thread, which then closes the page.
        for (int i = 0; i < 100 && !wizard.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals(0, shadowOf(wizard).getResultIntent().getStringArrayExtra("account_list").length);
    }

    @Test
    public void progressPageWithoutTheEngineShowsTheConnectionFailure() {
        ProvProgress progress = open(ProvProgress.class, wizardPage().putExtra("progress_text", "Signing in"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connection_failure), shadowOf(error).getMessage().toString());
        // OK closes the page.
        click(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(progress.isFinishing());
    }

    @Test
    public void subscriptionRenewalOpensTheRenewalPageAndCloses() {
        ProvSubscriptionRenewal renewal = open(ProvSubscriptionRenewal.class, new Intent());
        Intent page = shadowOf(renewal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:8080/renew", page.getData().buildUpon().clearQuery().toString());
        assertEquals("renew", page.getData().getQueryParameter("action"));
        shadowOf(renewal).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertTrue(renewal.isFinishing());
    }

    @Test
    public void stagedInvitationWithoutTheConnectorsListCloses() {
        assertTrue(open(ProvStaged.class, wizardPage().putExtra("provider", 0)).isFinishing());
    }

    @Test
    public void optionalUpgradeDeclinedClosesThePrompt() {
        ProvUpgrade upgrade = open(ProvUpgrade.class, new Intent().putExtra("prompt", true).putExtra("upg_type", 1));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.user_messages_optional_upgrade), shadowOf(prompt).getMessage().toString());
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void connectorListWithoutNetworkSaysSo() {
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open(ProvConnectorsList.class, wizardPage().putExtra("filter", 1));
        assertEquals(app.getString(R.string.connection_failure),
                shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
