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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.pelvitec.Z7.app.email.EmailEditor;
import com.pelvitec.Z7.app.provisioning.ProvConnectorsList;
import com.pelvitec.Z7.app.provisioning.ProvLogin;
import com.pelvitec.Z7.app.provisioning.ProvOther;
import com.pelvitec.Z7.app.provisioning.ProvPost;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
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
 * mail sync (EMAIL_RECEIVED), and the mails that the user sends from the editor reach the relay's
 * outgoing sync and, taken by the relay, leave the Outbox for Sent (EMAIL_SENT), also once a second
 * relay account is added.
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
        }), 20));
        assertEquals("[Report, Welcome]", inbox.toString());
        assertTrue(actions(app).contains("com.valrevio.Z7.EMAIL_RECEIVED"));

        // The user writes two mails in the editor that the mail list's New mail opens, and sends
        // them: the relay takes them, and they leave the Outbox for Sent with the sent broadcast.
        send(app, account, "Lunch");
        send(app, account, "Dinner");
        assertTrue("sent through the relay", EngineProcess.await(() -> relay.getSentMails().containsAll(List.of("Lunch", "Dinner")), 20));
        assertTrue("out of the Outbox", EngineProcess.await(() -> folder(app, client, "Lunch") == 5 && folder(app, client, "Dinner") == 5, 20));
        assertEquals(2, actions(app).stream().filter("com.valrevio.Z7.EMAIL_SENT"::equals).count());

        // A second relay account, joe's at the Other connector with his own server, takes nothing from jane's.
        joe(app);
        send(app, account, "Tea");
        assertTrue("jane's mail still goes out", EngineProcess.await(() -> relay.getSentMails().contains("Tea"), 20));
    }

    /** A new mail to bob with the subject, written in the editor and sent (the UI process's identity on the main thread). */
    public static void send(Application app, Z7Account account, String subject) throws Exception {
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        EmailEditor editor = Robolectric.buildActivity(EmailEditor.class, new Intent(Intent.ACTION_INSERT, Emails.emailsUri)
                .setClass(app, EmailEditor.class).putExtra("account_id", account.accountId)).setup().get();
        assertTrue("the editor's draft", EngineProcess.await(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK, 10));
        assertFalse("the account may send", editor.isFinishing());
        ((EditText) editor.findViewById(R.id.to_auto_complete)).setText("bob@acme.example");
        ((EditText) editor.findViewById(R.id.email_subject)).setText(subject);
        ((EditText) editor.findViewById(R.id.email_body)).setText("At noon?");
        editor.findViewById(R.id.send).performClick();
    }

    /** The special id of the folder that holds the mail with the subject. */
    /** The special folder (5 Sent) that holds the client's mail with this subject, -1 for none. */
    public static int folder(Application app, ClientContext client, String subject) {
        try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(client.getClientId()), new String[] {"folder_id"},
                "subject=?", new String[] {subject}, null);
                Cursor f = app.getContentResolver().query(Folders.foldersUri, new String[] {"special_id"},
                        "_id=?", new String[] {c.moveToFirst() ? c.getString(0) : "-1"}, null)) {
            return f.moveToFirst() ? f.getInt(0) : -1;
        }
    }

    /** joe@home.example's account, made in the wizard at the Other connector with his own server. */
    private static void joe(Application app) throws Exception {
        Provisioning wizard = Robolectric.buildActivity(Provisioning.class, new Intent("com.valrevio.Z7.action.ADD_ACCOUNT")
                .setClass(app, Provisioning.class).putExtra("filter", 1)).setup().get();
        ProvConnectorsList list = Robolectric.buildActivity(ProvConnectorsList.class, shadowOf(wizard).getNextStartedActivity()).setup().get();
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> list.findViewById(android.R.id.list) != null
                && ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() > 1), 15));
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        ProvLogin login = Robolectric.buildActivity(ProvLogin.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("joe@home.example");
        ((EditText) login.findViewById(R.id.user_name)).setText("joe@home.example");
        ((EditText) login.findViewById(R.id.password)).setText("pass");
        login.findViewById(R.id.next_button).performClick();
        Intent[] next = {null};
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null), 15));
        ProvOther other = Robolectric.buildActivity(ProvOther.class, next[0]).setup().get();
        ((EditText) other.findViewById(R.id.server)).setText("mail.home.example");
        ((CheckBox) other.findViewById(R.id.check1)).setChecked(true);
        for (int i = 0; i < 3; i++) {
            other.findViewById(R.id.next_button).performClick();
        }
        assertTrue("joe's account", EngineProcess.await(EngineClient.clockMoves(() -> (next[0] = shadowOf(other).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(ProvPost.class.getName())), 15));
    }

    public static List<String> actions(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
