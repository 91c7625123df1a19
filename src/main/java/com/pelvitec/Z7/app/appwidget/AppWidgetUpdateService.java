package com.pelvitec.Z7.app.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.email.EmailFront;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Started by AppWidget: counts the unread messages of all accounts and shows the count on every
 * placed widget; a tap on the widget opens the email front. Stops itself when done.
 */
public class AppWidgetUpdateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int unread = countUnread();
        Z7Logger.info("AppWidgetUpdateService", "unread: " + unread);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_widget);
        views.setTextViewText(R.id.widget_unread_count, String.valueOf(unread));
        Intent open = new Intent(this, EmailFront.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_frame,
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));

        AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, AppWidget.class), views);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private int countUnread() {
        Cursor c = getContentResolver().query(Emails.unifiedEmailsUri, new String[] { "_id" },
                "is_unread=?", new String[] { "1" }, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
