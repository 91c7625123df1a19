/*
 * Home screen widget provider that turns the app's own email, account and connection broadcasts
 * into a widget refresh. Each such broadcast, and each system update request, goes through
 * refreshWidgets. That method starts AppWidgetUpdateService only when at least one instance of
 * this widget is placed. Any other broadcast is passed to the base provider's dispatch.
 */
package com.pelvitec.Z7.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

public class AppWidget extends AppWidgetProvider {

    /**
     * Counts broadcasts received in this process, for logging only. It is static because a
     * receiver object is created anew for each broadcast, and it starts from zero again when the
     * process restarts.
     */
    private static int receiveCount = 0;

    public AppWidget() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiveCount += 1;
        Z7Logger.info("AppWidget", "onReceiveCount: " + receiveCount);

        if ("com.valrevio.Z7.EMAIL_UPDATED".equals(intent.getAction())) {
            refreshWidgets(context, "Email read");
        }
        else if ("com.valrevio.Z7.EMAIL_RECEIVED".equals(intent.getAction())) {
            refreshWidgets(context, "Email received");
        }
        else if ("com.valrevio.Z7.EMAIL_REMOVED".equals(intent.getAction())) {
            refreshWidgets(context, "Email deleted");
        }
        else if ("com.valrevio.Z7.ACCOUNT_ADDED".equals(intent.getAction())) {
            refreshWidgets(context, "Account added");
        }
        else if ("com.valrevio.Z7.ACCOUNT_REMOVED".equals(intent.getAction())) {
            refreshWidgets(context, "Account deleted");
        }
        else if ("com.valrevio.Z7.ACCOUNT_STATUS_UPDATED".equals(intent.getAction())) {
            refreshWidgets(context, "Account status changed");
        }
        else if ("com.valrevio.Z7.CONNECTION_STATE_CHANGE".equals(intent.getAction())) {
            refreshWidgets(context, "Connection state changed");
        } else {
            Z7Logger.info("AppWidget", "Intent: " + intent.getAction());
            // Standard widget actions such as update, enabled and disabled are dispatched here by
            // the base class to onUpdate, onEnabled and onDisabled.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Z7Logger.info("AppWidget", "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Z7Logger.info("AppWidget", "onDisabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget ids passed in are not used here; refreshWidgets looks them up again itself.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        refreshWidgets(context, "Widget updated by System");
    }

    private void refreshWidgets(Context context, String info) {
        ComponentName thisAppWidget = new ComponentName(context, AppWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        // With no widgets placed, nothing is logged and no service is started.
        if (appWidgetIds.length > 0) {
            Z7Logger.info("AppWidget", info);
            context.startService(new Intent(context, AppWidgetUpdateService.class));
        }
    }
}
