package com.pelvitec.Z7.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBinder;

/**
 * The home-screen widget as the manifest declares it: placed, and on the engine's mail
 * broadcasts, it shows the unread count of the inboxes that the provider holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.ProviderUpdates.class)
public class AppWidgetTest {

    /** Robolectric's widget manager leaves out the update of all widgets of a provider. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @RealObject
        private AppWidgetManager real;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(real.getAppWidgetIds(provider), views);
        }
    }

    private static final Application app = RuntimeEnvironment.getApplication();

    private static long insert(Uri uri, Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            cv.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        // written as the engine writes them (a self call to the provider, naming the client)
        long identity = Binder.clearCallingIdentity();
        try {
            Uri row = app.getContentResolver().insert(uri, cv);
            assertNotNull("insert into " + uri, row);
            return ContentUris.parseId(row);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private static Uri forClient(Uri uri) {
        return uri.buildUpon().appendQueryParameter("client_id", "1").build();
    }

    /** Delivers the broadcast to the receivers the manifest declares and runs the update service they start. */
    private static void broadcast(Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (info.activityInfo.name.equals(AppWidget.class.getName())) {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, new Intent(intent));
            }
        }
        runUpdates();
    }

    private static void runUpdates() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null
                    && AppWidgetUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(AppWidgetUpdateService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void placedWidgetShowsTheUnreadCountAndFollowsNewMail() throws Exception {
        // the UI process reads the provider that runs with the engine as its client
        shadowOf(app).grantPermissions("com.valrevio.Z7.permission.CLIENT_PERMISSION");
        shadowOf(app).grantPermissions(Process.myPid() + 1, Process.myUid(),
                "com.valrevio.Z7.permission.CLIENT_PERMISSION");
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        app.getContentResolver().query(Emails.unifiedEmailsUri, null, null, null, null).close();

        insert(Accounts.accountsUri, "account_id", 5, "name", "Work", "scope", 1, "status", 1, "client_id", 1);
        long inbox = insert(Folders.foldersUri, "account_id", 5, "folder_id", 1, "content_id", 256,
                "special_id", 1, "name", "Inbox");
        insert(forClient(Emails.emailsUri), "account_id", 5, "folder_id", inbox, "subject", "One", "is_unread", 1);
        insert(forClient(Emails.emailsUri), "account_id", 5, "folder_id", inbox, "subject", "Two", "is_unread", 0);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(AppWidget.class, R.layout.app_widget);
        // the home screen asks the placed widget for its first update
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
        View view = shadowOf(manager).getViewFor(widget);
        assertEquals("1", ((TextView) view.findViewById(R.id.widget_unread_count)).getText().toString());

        insert(forClient(Emails.emailsUri), "account_id", 5, "folder_id", inbox, "subject", "Three", "is_unread", 1);
        broadcast(new Intent("com.valrevio.Z7.EMAIL_RECEIVED").setPackage(app.getPackageName()));
        view = shadowOf(manager).getViewFor(widget);
        assertEquals("2", ((TextView) view.findViewById(R.id.widget_unread_count)).getText().toString());
    }
}
