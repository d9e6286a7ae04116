/*
 * Widget provider for a widget with one power button. It starts RemoteControlWidgetService1x1 when
 * the first instance is placed and stops it once the last is removed. On each update it binds
 * every instance's power button to a PendingIntent that starts a service with the
 * WIDGET1X1_POWER_CLICK_ACTION action. The service's onStartCommand matches that action to send
 * the power write. The remaining callbacks only log and defer to AppWidgetProvider.
 */
package com.garrolor.g_ignitionmobile.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.service.RemoteControlWidgetService1x1;

public class RemoteControlWidget1x1 extends AppWidgetProvider
{
    private final String TAG = "G-IgnitionWidget";

    /**
     * Must equal the service's private constant of the same value, since the service recognises
     * clicks by comparing action strings.
     */
    public final String WIDGET1X1_POWER_CLICK_ACTION = "WIDGET1X1_POWER_CLICK_ACTION";
    public boolean flg;

    @Override
    public void onEnabled(Context context)
    {
        Log.d(TAG, "RemoteControlWidget1x1:onEnabled");

        super.onEnabled(context);

        Intent service1x1 = new Intent(context, RemoteControlWidgetService1x1.class);
        // The empty action keeps getAction() non-null for the service's string comparisons, and
        // makes the service skip both its two-second wait and its power branch.
        service1x1.setAction("");
        context.startService(service1x1);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.d(TAG, "RemoteControlWidget1x1:onUpdate");

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds)
        {
            Log.d(TAG, "RemoteControlWidget1x1:onUpdate:appWidgetId:" + appWidgetId);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.remote_control_widget_layout1x1);

            Intent powerIntent = new Intent();
            powerIntent.setAction(WIDGET1X1_POWER_CLICK_ACTION);

            // Using appWidgetId as the request code gives each widget instance its own
            // PendingIntent; with flags 0, an existing matching one is reused as it is.
            views.setOnClickPendingIntent(R.id.power, PendingIntent.getService(context, appWidgetId, powerIntent, 0));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        Log.d(TAG, "RemoteControlWidget1x1:onDeleted");

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
        Log.d(TAG, "RemoteControlWidget1x1:onDisabled");

        super.onDisabled(context);

        Intent service1x1 = new Intent(context, RemoteControlWidgetService1x1.class);
        // Ends the service started in onEnabled once no widget instance remains.
        context.stopService(service1x1);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "RemoteControlWidget1x1:onReceive");

        super.onReceive(context, intent);
    }

}
