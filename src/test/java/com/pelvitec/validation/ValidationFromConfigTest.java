package com.pelvitec.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import com.pelvitec.Z7.app.provisioning.MsisdnValidationActivity;
import com.pelvitec.Z7.app.provisioning.ProvConnectorsList;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.service.push.EngineClient;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;
import com.valrevio.Z7.WithEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import standin.relay.RelayStandIn;

/**
 * Phone number validation as the relay configures it: once registered, the engine asks the relay
 * for the instance brand settings, which for a number the relay validates name SMS validation
 * that blocks usage; the engine sends the validation SMS, and the relay's answer for a number
 * whose validation it blocks opens the phone validation page from the setup wizard's connector
 * list, which offers to try again or cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationFromConfigTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stopRelay() {
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void blockedPhoneNumberOpensThePhoneValidationPage() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The SIM's number is one whose validation the relay blocks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15550100");
        EngineProcess.relayBrand(app);
        EngineClient.useRelay(app, EngineProcess.start(app), relay);
        Provisioning wizard = Robolectric.buildActivity(Provisioning.class,
                new Intent("com.valrevio.Z7.action.ADD_ACCOUNT").setClass(app, Provisioning.class).putExtra("filter", 1)).setup().get();
        ProvConnectorsList list = Robolectric.buildActivity(ProvConnectorsList.class,
                shadowOf(wizard).getNextStartedActivity()).setup().get();

        // The engine validates the number by SMS to the relay's number, which the network hands over.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertTrue("the validation SMS is sent",
                EngineProcess.await(EngineClient.clockMoves(() -> sms.getLastSentTextMessageParams() != null), 20));
        assertTrue(relay.receiveSms("15550100", sms.getLastSentTextMessageParams().getDestinationAddress(),
                sms.getLastSentTextMessageParams().getText()));

        Intent[] page = {null};
        assertTrue("the validation page opens", EngineProcess.await(EngineClient.clockMoves(
                () -> (page[0] = shadowOf(list).getNextStartedActivity()) != null), 20));
        assertEquals(MsisdnValidationActivity.class.getName(), page[0].getComponent().getClassName());
        MsisdnValidationActivity validation = Robolectric.buildActivity(MsisdnValidationActivity.class, page[0]).setup().get();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.validating_phone_number_failed), shadowOf(failed).getMessage().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(validation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(validation).getResultCode());

        validation = Robolectric.buildActivity(MsisdnValidationActivity.class, page[0]).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(validation).getResultCode());
    }
}
