package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.NotificationService;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.search.SearchActivity;
import com.pelvitec.Z7.common.contract.Emails;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The launcher as Android starts it: with no account it hands over to the setup wizard and closes;
 * with an account it routes the send, view, search and email intents that the manifest gives it,
 * and the account list in front holds back that account's new-mail notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailFrontTest {

    @Before
    public void newProcess() throws Exception {
        EngineProcess.newProcess();
    }

    private static EmailFront start(Intent intent) {
        EmailFront front = Robolectric.buildActivity(EmailFront.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return front;
    }

    @Test
    public void launcherWithoutAccountOpensTheWizardAndCloses() {
        EmailFront front = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        Intent next = shadowOf(front).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Provisioning.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("filter", 0));
        assertTrue(next.getBooleanExtra("prov_go_to_inbox", false));
        assertTrue(front.isFinishing());
    }

    @Test
    public void sendGoesToTheEditorAndViewToTheViewer() {
        UiWithEngine.asEngine(() -> UiWithEngine.addAccount(5, "Work"));

        EmailFront front = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Have a look"));
        Intent next = shadowOf(front).getNextStartedActivity();
        assertEquals(EmailEditor.class.getName(), next.getComponent().getClassName());
        assertEquals("Have a look", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(front.isFinishing());

        front = start(new Intent("com.valrevio.Z7.email.VIEW",
                Uri.parse("content://com.valrevio.Z7.provider.email/emails/42")));
        next = shadowOf(front).getNextStartedActivity();
        assertEquals(EmailViewer.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("message_id"));
        assertTrue(front.isFinishing());
    }

    @Test
    @Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
            RealTabs.Local.class })
    public void emailIntentOpensTheAccountsInbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.uiProcess(app);
        long[] inbox = new long[1];
        UiWithEngine.asEngine(() -> {
            UiWithEngine.addAccount(5, "Work");
            inbox[0] = UiWithEngine.addAccount(6, "Home");
        });

        // as the new-mail notification opens it
        EmailFront front = start(new Intent("com.valrevio.Z7.ACTION_EMAIL").putExtra("account_id", 6)
                .putExtra("folder_special_id", 1).putExtra("from_notification_bar", true));
        assertEquals("6", front.getTabHost().getCurrentTabTag());
        EmailListActivity list = (EmailListActivity) front.getCurrentActivity();
        assertEquals(6, list.getIntent().getIntExtra("account_id", 0));
        assertEquals(1, list.getIntent().getIntExtra("folder_special_id", 0));
        assertEquals(inbox[0], list.getIntent().getIntExtra("folder", 0));
    }

    @Test
    @Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
            RealTabs.Local.class })
    public void searchShowsTheMatchingMailOfAllInboxes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.uiProcess(app);
        UiWithEngine.asEngine(() -> {
            long inbox = UiWithEngine.addAccount(5, "Work");
            Uri emails = UiWithEngine.forClient(Emails.emailsUri);
            UiWithEngine.insert(emails, "account_id", 5, "folder_id", inbox, "subject", "Quarterly report",
                    "body", "Figures");
            UiWithEngine.insert(emails, "account_id", 5, "folder_id", inbox, "subject", "Lunch", "body", "At noon");
        });

        // the app's search activity hands the query on to the mail screens
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report")).setup().get();
        assertTrue(search.isFinishing());
        Intent handedOn = shadowOf(search).getNextStartedActivity();
        assertEquals(EmailFront.class.getName(), handedOn.getComponent().getClassName());
        EmailFront front = start(handedOn);
        assertEquals("all", front.getTabHost().getCurrentTabTag());
        EmailListActivity all = (EmailListActivity) front.getCurrentActivity();
        ListView list = all.findViewById(R.id.list_content);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("report (1)", ((TextView) all.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void searchActivityHandsOnTheQueryOfANewIntent() {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report")).setup();
        assertEquals("report", shadowOf(search.get()).getNextStartedActivity().getStringExtra(SearchManager.QUERY));

        // a second query while the activity is still there comes to it as a new intent
        search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch"));
        Intent handedOn = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(EmailFront.class.getName(), handedOn.getComponent().getClassName());
        assertEquals("lunch", handedOn.getStringExtra(SearchManager.QUERY));
    }

    /** The engine's new-mail broadcast as the notification service handles it; the shown count. */
    private static int newMail(Application app, int accountId) throws Exception {
        Robolectric.buildService(NotificationService.class, new Intent("com.valrevio.Z7.EMAIL_RECEIVED")
                .putExtra("account_id", accountId).putExtra("folder_special_id", 1)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Thread.sleep(300);
        return shadowOf(manager).size();
    }

    @Test
    @Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
            RealTabs.Local.class })
    public void accountListInFrontHoldsBackItsNewMailNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.uiProcess(app);
        UiWithEngine.asEngine(() -> {
            UiWithEngine.addAccount(5, "Work");
            UiWithEngine.addAccount(6, "Home");
        });
        ActivityController<EmailFront> front = Robolectric.buildActivity(EmailFront.class,
                new Intent("com.valrevio.Z7.ACTION_EMAIL").putExtra("account_id", 6)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, newMail(app, 6));
        assertEquals(1, newMail(app, 5));
        front.pause();
        assertEquals(2, newMail(app, 6));
    }

    @Test
    public void accountIconOfAnAccountWithoutRowIsTheGenericOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.uiProcess(app);
        UiWithEngine.asEngine(() -> UiWithEngine.addAccount(5, "Work"));

        // as a suggestion or chat row asks for the icon of an account id the accounts table lacks
        assertEquals(R.drawable.generic_isp, AppUtility.getAccountStatus(app, 7));
    }

    @Test
    public void globalSearchSuggestsMailAndItsSuggestionOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.uiProcess(app);
        long[] mail = new long[1];
        UiWithEngine.asEngine(() -> {
            long inbox = UiWithEngine.addAccount(5, "Work");
            mail[0] = UiWithEngine.insert(UiWithEngine.forClient(Emails.emailsUri), "account_id", 5, "folder_id", inbox,
                    "subject", "Quarterly report", "_from", "ann@example.com", "body", "Figures");
        });

        // the search box asks the suggestions provider for what the user typed
        Cursor suggestions = app.getContentResolver().query(
                Uri.parse("content://com.valrevio.Z7.provider.search/search_suggest_query"), null, " ? ",
                new String[] { "quarterly" }, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("Quarterly report", suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String id = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        suggestions.close();

        // a picked suggestion goes, as the searchable that the manifest names says, to the search
        // activity, which hands it to the launcher: the viewer opens the mail
        ComponentName search = new ComponentName(app, GlobalSearchActivity.class);
        XmlResourceParser searchable = app.getPackageManager().getActivityInfo(search, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
        while (searchable.next() != XmlResourceParser.START_TAG) {
        }
        String android = "http://schemas.android.com/apk/res/android";
        Intent picked = new Intent(searchable.getAttributeValue(android, "searchSuggestIntentAction"),
                Uri.parse(searchable.getAttributeValue(android, "searchSuggestIntentData") + "/" + id)).setComponent(search);
        GlobalSearchActivity forward = Robolectric.buildActivity(GlobalSearchActivity.class, picked).setup().get();
        Intent front = shadowOf(forward).getNextStartedActivity();
        assertEquals(EmailFront.class.getName(), front.getComponent().getClassName());
        assertTrue(forward.isFinishing());
        Intent viewer = shadowOf(start(front)).getNextStartedActivity();
        assertEquals(EmailViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(String.valueOf(mail[0]), viewer.getStringExtra("message_id"));
    }
}
