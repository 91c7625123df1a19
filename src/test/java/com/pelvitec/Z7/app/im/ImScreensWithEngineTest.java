package com.pelvitec.Z7.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.Z7.app.NotificationService;
import com.pelvitec.Z7.app.email.RealTabs;
import com.pelvitec.Z7.app.preferences.ImAccountPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.common.contract.Chats;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.im.ImGatewayStatus;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import standin.relay.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/**
 * The IM screens with the engine running, opened from the intents that the manifest declares.
 * IM is off by BuildInfo, so no IM account exists until a test makes one in the engine: the
 * screens open empty and an IM link leads to the setup of an IM account; with an IM account and a
 * buddy in the provider, the chat screen sends through the engine's IM binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class})
public class ImScreensWithEngineTest extends WithEngine {

    private Application app;
    private ClientContext client;

    @Before
    public void startUi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
    }

    /**
     * The next test's Application starts before its @Before: the engine's accounts, the relay and
     * the process-wide caches (the relay settings that the UI reads at start) go now.
     */
    @After
    public void releaseAccounts() throws Exception {
        // The screens close, and with them their pending requeries.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (client != null) {
            client.getAccountList().clearAccounts();
        }
        if (relayStarted) {
            relay.stop();
            EngineClient.release();
        }
    }

    private boolean relayStarted;

    private final RelayStandIn relay = new RelayStandIn();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts the activity that the manifest resolves the intent to. */
    private Activity open(Intent intent) throws Exception {
        // The screens call the engine from the UI's main thread too, which is the UI process's.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                new Intent(intent).setClassName(app, info.activityInfo.name)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (!screen.get().isFinishing()) {
            screens.add(screen);
        }
        return screen.get();
    }

    /** An IM account of the UI's client in the engine (imAccount), connected to the relay if asked. */
    private int imAccount(boolean connected) throws Exception {
        if (connected) {
            relay.start(0);
            relayStarted = true;
            EngineProcess.useRelay(app, client, relay.getPort(), 5);
        }
        int accountId = imAccount(app, client);
        if (connected) {
            client.getConnectionManager().acquireConnection();
            for (int i = 0; i < 160 && !client.getConnectionManager().isConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        return accountId;
    }

    /**
     * An IM account (scope 5) of the UI's client in the engine, whose IM gateway the relay reports
     * online to the engine's IM handler, once the engine keeps its row in the provider, where the
     * screens read it: returns its id.
     */
    public static int imAccount(Application app, ClientContext client) throws Exception {
        EngineProcess.bind(app, ServiceUris.instantMessagingUri);
        Z7Account account = client.newAccount(5);
        account.isp = "gtalk";
        account.getConnectionInfo().setEndpoint(new TransportAddress(0, 1, (byte) account.accountId));
        account.getServiceDataStore((short) 283);
        account.startServices();
        client.getAccountList().addAccount(account);
        account.getServices();
        StreamHandler handler = client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 283, null);
        client.getClientHost().getTransport().registerDefaultHandler((byte) 0, (short) 283, handler);
        FeedEntry status = new FeedEntry();
        status.put(Z7ProtocolBase.KEY_GATEWAY, Integer.valueOf(ImGatewayStatus.Z7_GATEWAY_ONLINE.getValue()));
        handler.processInput(Integer.valueOf(3), new PacketHeader((byte) 1, (byte) 0, 0, new TransportAddress(0, 1, (byte) 0),
                new TransportAddress(0, 0, (byte) account.accountId), (byte) 0), (short) 283, (short) 10,
                new ByteArrayInputStream(Serializer.serialize(status)));
        for (int i = 0; i < 100 && ClientAccountManager.findAccountRecord(account.accountId, app) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return account.accountId;
    }

    /**
     * A buddy of the account with a conversation, as the engine's IM store writes them (a roster
     * contact, its chat thread and the last incoming message): returns the contact's row id.
     */
    private long buddyWithChat(int accountId, String username, String nickname, String lastMessage) {
        ContentValues contact = new ContentValues();
        contact.put("account", accountId);
        contact.put("toSubscriptionStatus", 0);
        contact.put("fromSubscriptionStatus", 0);
        contact.put("contactList", 1);
        contact.put("username", username);
        contact.put("nickname", nickname);
        contact.put("unread", 1);
        long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.contactsUri, contact));
        ContentValues chat = new ContentValues();
        chat.put("groupchat", 0);
        chat.put("last_message_date", System.currentTimeMillis());
        chat.put("last_unread_message", lastMessage);
        app.getContentResolver().insert(ContentUris.withAppendedId(Chats.chatsUri, id), chat);
        ContentValues message = new ContentValues();
        message.put("account", accountId);
        message.put("contact", username);
        message.put("body", lastMessage);
        message.put("date", System.currentTimeMillis());
        message.put("type", 1);
        app.getContentResolver().insert(Messages.messagesUri, message);
        return id;
    }

    @Test
    public void imFrontOpensWithoutAccountTabs() throws Exception {
        Activity front = open(new Intent("com.valrevio.Z7.ACTION_IM"));
        assertEquals(ImFront.class, front.getClass());
        assertTrue(!front.isFinishing());
        // No IM account: the strip of account tabs is hidden.
        assertEquals(View.GONE, front.findViewById(android.R.id.tabs).getVisibility());
    }

    @Test
    public void imLinkWithoutImAccountStartsTheImSetup() throws Exception {
        Activity link = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://msn/jane@example.com")));
        assertEquals(ImUrlActivity.class, link.getClass());
        Intent next = shadowOf(link).getNextStartedActivity();
        assertEquals(Provisioning.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("filter", 0));
        assertEquals("msn", next.getStringExtra("provider_name"));
        assertTrue(link.isFinishing());
    }

    @Test
    public void imLinkToSomeoneNotInTheListAsksToInviteThem() throws Exception {
        imAccount(false);
        Activity link = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://gtalk/bob@example.com")));
        assertFalse(link.isFinishing());
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(invite.isShowing());
        assertEquals(app.getString(R.string.im_contacts_invite_contact_confirm, "bob@example.com"),
                shadowOf(invite).getMessage().toString());
    }

    @Test
    public void accountTabShowsTheContactListWithTheUsersPresence() throws Exception {
        int accountId = imAccount(false);
        // The IM notification opens the IM screen on the account's tab.
        Activity front = open(new Intent("com.valrevio.Z7.ACTION_IM").putExtra("from_notification_bar", true)
                .putExtra("accountId", accountId));
        ContactListActivity list = (ContactListActivity) ((ActivityGroup) front).getLocalActivityManager()
                .getCurrentActivity();
        assertTrue(EngineProcess.await(() -> list.listView.getPresence() != null, 10));
        assertNotNull(list.listView.getContactsList().getExpandableListAdapter());
    }

    @Test
    public void homeRowShowsTheAccountsPresenceAndKeepsTheChosenOne() throws Exception {
        imAccount(false);
        ListView home = ((ImHomeActivity) open(new Intent(app, ImHomeActivity.class))).getListView();
        // The engine, not connected, reports the account offline.
        assertTrue(EngineProcess.await(() -> app.getString(R.string.presence_offline).equals(presence(home)), 10));
        home.getAdapter().getView(0, null, home).findViewById(R.id.im_home_presence).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(app.getString(R.string.presence_away), presence(home));
    }

    /** The presence text of the first row of the IM home list, drawn anew. */
    private static String presence(ListView home) {
        View row = home.getAdapter().getView(0, null, home);
        return ((TextView) row.findViewById(R.id.im_home_account_status)).getText().toString();
    }

    @Test
    public void messageTypedInTheChatGoesOutThroughTheEngine() throws Exception {
        int accountId = imAccount(true);
        long chatId = buddyWithChat(accountId, "jane@example.com", "Jane", "see you at five");

        Activity chat = open(new Intent("com.valrevio.Z7.ACTION_IM_CHAT").putExtra("chatId", chatId));
        assertEquals(NewChatActivity.class, chat.getClass());
        assertFalse(chat.isFinishing());
        EditText input = (EditText) chat.findViewById(R.id.edtInput);
        assertTrue(input.isEnabled());
        input.setText("on my way");
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals("", input.getText().toString());

        // The engine's IM service takes the message for the buddy and stores it as sent.
        boolean sent = false;
        for (int i = 0; i < 100 && !sent; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = app.getContentResolver().query(Messages.messagesUri, new String[] {"_id"},
                    "account=? AND contact=? AND body=? AND type=0",
                    new String[] {String.valueOf(accountId), "jane@example.com", "on my way"}, null)) {
                sent = c != null && c.getCount() == 1;
            }
            Thread.sleep(50);
        }
        assertTrue(sent);
    }

    @Test
    public void chatSwitcherShowsTheOpenChatsAndOpensOne() throws Exception {
        int accountId = imAccount(false);
        buddyWithChat(accountId, "jane@example.com", "Jane", "see you at five");
        long bob = buddyWithChat(accountId, "bob@example.com", "Bob", "lunch?");

        Activity chats = open(new Intent("com.valrevio.Z7.ACTION_IM_CHAT").putExtra("show_multiple", true)
                .putExtra("accountId", accountId));
        assertFalse(chats.isFinishing());
        View bobItem = null;
        for (int i = 0; i < 100 && bobItem == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            bobItem = item(ShadowDialog.getLatestDialog().findViewById(R.id.pseudogallery), "Bob");
            Thread.sleep(20);
        }
        assertNotNull(bobItem);
        assertNotNull(item(ShadowDialog.getLatestDialog().findViewById(R.id.pseudogallery), "Jane"));

        bobItem.performClick();
        Intent next = shadowOf(chats).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getLongExtra("chatId", 0));
        assertEquals(accountId, next.getIntExtra("accountId", 0));

        // The chat list closes with no chat to leave, and the UI's calls to the engine go on.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        EngineProcess.onUiThread(app, () -> { });
    }

    @Test
    public void contactListFromTheRelayListsTheRosterAndChatsWithABuddy() throws Exception {
        relay.start(0);
        relayStarted = true;
        int accountId = EngineClient.account(app, client, relay, 2, 0, "jane@acme.example", 283).accountId;
        Activity front = open(new Intent("com.valrevio.Z7.ACTION_IM").putExtra("from_notification_bar", true)
                .putExtra("accountId", accountId));
        ContactListActivity list = (ContactListActivity) ((ActivityGroup) front).getLocalActivityManager()
                .getCurrentActivity();
        ExpandableListView contacts = list.listView.getContactsList();
        ExpandableListAdapter groups = contacts.getExpandableListAdapter();
        // The roster's buddies online, and in the account's contact list with their presence.
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> groups.getGroupCount() == 2
                && "Online (2)".equals(label(groups.getGroupView(0, false, null, contacts)))), 20));
        contacts.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, groups.getChildrenCount(1));
        View bob = groups.getChildView(1, 0, false, null, contacts);
        View ann = groups.getChildView(1, 1, false, null, contacts);
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.line1)).getText().toString());
        assertEquals(app.getString(R.string.presence_away), ((TextView) ann.findViewById(R.id.line2)).getText().toString());
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.line1)).getText().toString());
        assertEquals(app.getString(R.string.presence_online), ((TextView) bob.findViewById(R.id.line2)).getText().toString());

        // The user's presence, set in the contact list, reaches the relay.
        list.findViewById(R.id.statusIcon).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> Integer.valueOf(2).equals(relay.getImPresence("im.acme.example"))), 20));

        // A chat opened from Bob sends a message that the relay takes.
        contacts.performItemClick(bob, contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)),
                groups.getChildId(1, 0));
        Activity chat = open(shadowOf(front).getNextStartedActivity());
        assertEquals(NewChatActivity.class, chat.getClass());
        ((EditText) chat.findViewById(R.id.edtInput)).setText("on my way");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> relay.getImMessages().size() == 1), 20));
        assertEquals("bob@acme.example", relay.getImMessages().get(0)[0]);
        assertEquals("on my way", relay.getImMessages().get(0)[1]);

        // Bob's answer, with the chat left and new-message notifications turned on: its
        // notification opens the chat that shows it.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        ActivityController<ImAccountPreferencesActivity> settings = Robolectric.buildActivity(ImAccountPreferencesActivity.class,
                new Intent(app, ImAccountPreferencesActivity.class).putExtra("account_id", accountId)).setup();
        ((CheckBoxPreference) settings.get().findPreference("checkbox_new_message_notification")).setChecked(true);
        settings.pause().stop().destroy();
        assertTrue(relay.imMessage("bob@acme.example", "see you"));
        Intent[] received = {null};
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> (received[0] = new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> "com.valrevio.Z7.IM_RECEIVED".equals(i.getAction())).findFirst().orElse(null)) != null), 20));
        EngineProcess.broadcast(app, received[0]);
        Intent started = shadowOf(app).getNextStartedService();
        while (!new ComponentName(app, NotificationService.class).equals(started.getComponent())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(EngineProcess.await(() -> shadowOf(manager).size() == 1, 10));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("see you", shadowOf(shown).getContentText().toString());
        chat = open(shadowOf(shown.contentIntent).getSavedIntent());
        ListView history = chat.findViewById(R.id.history);
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> history.getAdapter().getCount() == 2), 10));
    }

    private static String label(View group) {
        return ((TextView) group.findViewById(android.R.id.text1)).getText().toString();
    }

    /** The switcher's item that shows the name, or null. */
    private static View item(View gallery, String name) {
        if (gallery instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) gallery;
            for (int i = 0; i < group.getChildCount(); i++) {
                View line = group.getChildAt(i).findViewById(R.id.line1);
                if (line instanceof TextView && name.equals(((TextView) line).getText().toString())
                        && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return group.getChildAt(i);
                }
            }
        }
        return null;
    }
}
