package com.pelvitec.Z7.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.widget.EditText;
import com.pelvitec.Z7.app.email.EmailEditor;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;
import com.valrevio.Z7.WithEngine;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import standin.relay.RelayStandIn;

/**
 * Mail both ways through the relay for an account made in the wizard: the relay grants the
 * account's services, the mails it holds for the user arrive in the Inbox through the engine's
 * mail sync (EMAIL_RECEIVED), and a mail that the user sends from the editor reaches the relay's outgoing sync.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayMailTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        // The link drops while the engine still lists the accounts, as a relay that goes away.
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void mailsArriveFromTheRelayAndTheEditorsMailReachesIt() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        Z7Account account = EngineClient.account(app, client, relay);

        List<String> inbox = new ArrayList<>();
        assertTrue("the relay's mails are in the Inbox", EngineProcess.await(EngineClient.clockMoves(() -> {
            inbox.clear();
            try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(client.getClientId()), new String[] {"subject"},
                    "account_id=? AND folder_id=1", new String[] {String.valueOf(account.accountId)}, "subject")) {
                while (c.moveToNext()) {
                    inbox.add(c.getString(0));
                }
            }
            return inbox.size() == 2;
        }), 10));
        assertEquals("[Report, Welcome]", inbox.toString());
        assertTrue(actions(app).contains("com.valrevio.Z7.EMAIL_RECEIVED"));

        // The user writes a new mail in the editor that the mail list's New mail opens, and sends it
        // (the main thread runs the UI's screens: the UI process's identity).
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, new Intent(Intent.ACTION_INSERT, Emails.emailsUri)
                .setClass(app, EmailEditor.class).putExtra("account_id", account.accountId)).setup().get();
        assertTrue("the editor's draft", EngineProcess.await(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK, 10));
        assertFalse("the account may send", editor.isFinishing());
        ((EditText) editor.findViewById(R.id.to_auto_complete)).setText("bob@acme.example");
        ((EditText) editor.findViewById(R.id.email_subject)).setText("Lunch");
        ((EditText) editor.findViewById(R.id.email_body)).setText("At noon?");
        editor.findViewById(R.id.send).performClick();
        assertTrue("sent through the relay", EngineProcess.await(() -> relay.getSentMails().contains("Lunch"), 10));
    }

    private static List<String> actions(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
