package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvitec.Z7.app.ViewContactActivity;
import com.pelvitec.Z7.service.push.EngineClient;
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
import org.robolectric.annotation.Config;

import standin.relay.RelayStandIn;

/**
 * The contact search screen searches the directory of a relay account; once the user's password
 * changed at the mail server, the relay's answer opens the password screen, and the new password
 * runs the waiting search again. A match's card shows its number and address, which dial and write.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        relay.stop();
        EngineClient.release();
    }

    /** The user's relay account, made in the wizard, and the UI's main thread. */
    private Application signedIn() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        EngineClient.account(app, EngineProcess.start(app), relay);
        UiWithEngine.mainThreadAsUi();
        return app;
    }

    @Test
    public void directorySearchAsksForTheChangedPasswordAndRunsAgain() throws Exception {
        Application app = signedIn();
        ContactSearch search = Robolectric.buildActivity(ContactSearch.class,
                new Intent(app, ContactSearch.class)).setup().get();

        assertEquals("[Andy Avery, Ann Archer]", search(search, "an"));

        asksForTheChangedPasswordAndRunsAgain(search);
    }

    @Test
    @Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
            RealTabs.Local.class })
    public void searchTabAsksForTheChangedPasswordAndRunsAgain() throws Exception {
        signedIn();
        asksForTheChangedPasswordAndRunsAgain(searchTab());
    }

    @Test
    @Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
            RealTabs.Local.class })
    public void directoryMatchsCardDialsAndWrites() throws Exception {
        Application app = signedIn();
        ContactSearch search = searchTab();
        assertEquals("[Andy Avery, Ann Archer]", search(search, "an"));
        ListView rows = search.findViewById(android.R.id.list);
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        ViewContactActivity card = Robolectric.buildActivity(ViewContactActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();

        assertEquals("Andy Avery", ((TextView) card.findViewById(R.id.name)).getText().toString());
        ListView entries = card.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            TextView data = entries.getAdapter().getView(i, null, entries).findViewById(R.id.data);
            shown.add(data == null ? null : data.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("+15550201") && shown.contains("andy@acme.example"));
        entries.performItemClick(null, shown.indexOf("+15550201"), 0);
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " +15550201", dial.getAction() + " " + dial.getData().getSchemeSpecificPart());
        entries.performItemClick(null, shown.indexOf("andy@acme.example"), 0);
        Intent write = shadowOf(card).getNextStartedActivity();
        assertEquals(EmailEditor.class.getName(),
                app.getPackageManager().resolveActivity(write, 0).activityInfo.name);
        EditText to = Robolectric.buildActivity(EmailEditor.class, write).setup().get().findViewById(R.id.to_auto_complete);
        assertTrue(EngineProcess.await(EngineClient.clockMoves(() -> to.getText().length() > 0), 15));
        assertEquals("andy@acme.example", to.getText().toString().trim());
    }

    /** The front opened from the launcher, on its Search tab. */
    private static ContactSearch searchTab() {
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TabWidget tabs = front.getTabWidget();
        tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();
        assertEquals("search", front.getTabHost().getCurrentTabTag());
        return (ContactSearch) front.getCurrentActivity();
    }

    /** The password changed at the mail server: a search opens the password screen, the new one lists the matches. */
    private void asksForTheChangedPasswordAndRunsAgain(ContactSearch search) throws Exception {
        EditText input = search.findViewById(R.id.contact_search);
        relay.changePassword("mail.acme.example", "jane@acme.example", "new-secret");
        input.setText("bea");
        search.findViewById(R.id.search_button).performClick();
        assertTrue("the password screen", EngineProcess.await(EngineClient.clockMoves(
                () -> shadowOf(search).peekNextStartedActivity() != null), 15));
        Intent relogin = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactSearchReloginActivity.class.getName(), relogin.getComponent().getClassName());
        ContactSearchReloginActivity password = Robolectric.buildActivity(ContactSearchReloginActivity.class, relogin)
                .setup().get();
        assertEquals("jane@acme.example", ((TextView) password.findViewById(R.id.user_name)).getText().toString());
        ((EditText) password.findViewById(R.id.password)).setText("new-secret");
        password.findViewById(R.id.next_button).performClick();
        assertTrue("the search ran again", EngineProcess.await(EngineClient.clockMoves(input::isEnabled), 15));
        assertEquals("[Bea Brooks]", names(search));
    }

    /** Searches from the screen; the names it lists once the search is done. */
    private static String search(ContactSearch search, String query) throws InterruptedException {
        EditText input = search.findViewById(R.id.contact_search);
        input.setText(query);
        search.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the search waits", input.isEnabled());
        assertTrue("the search is done", EngineProcess.await(EngineClient.clockMoves(input::isEnabled), 15));
        return names(search);
    }

    private static String names(ContactSearch search) {
        ListView list = search.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Cursor) list.getAdapter().getItem(i)).getString(2));
        }
        return names.toString();
    }
}
