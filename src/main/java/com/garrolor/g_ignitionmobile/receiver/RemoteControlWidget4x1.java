/*
 * Widget provider for a widget with six buttons. It starts RemoteControlWidgetService4x1 when the
 * first instance is placed and stops it after the last is removed. On each update it binds the
 * power, logo, displayport, dvi, hdmi1 and hdmi2 views of every instance to PendingIntents that
 * start a service. Each intent carries only its own action string, so the receiver can tell the
 * buttons apart. Deleting and receiving only log and defer to AppWidgetProvider.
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
import com.garrolor.g_ignitionmobile.service.RemoteControlWidgetService4x1;

public class RemoteControlWidget4x1 extends AppWidgetProvider
{
    private final String TAG = "G-IgnitionWidget";

    /**
     * The action strings act as button identifiers and travel as plain text in the click intents,
     * so whatever handles them must compare against exactly these values.
     */
    public final String WIDGET4X1_LOGO_CLICK_ACTION = "WIDGET4X1_LOGO_CLICK_ACTION";
    public final String WIDGET4X1_POWER_CLICK_ACTION = "WIDGET4X1_POWER_CLICK_ACTION";
    public final String WIDGET4X1_DP_CLICK_ACTION = "WIDGET4X1_DP_CLICK_ACTION";
    public final String WIDGET4X1_DVI_CLICK_ACTION = "WIDGET4X1_DVI_CLICK_ACTION";
    public final String WIDGET4X1_HDMI1_CLICK_ACTION = "WIDGET4X1_HDMI1_CLICK_ACTION";
    public final String WIDGET4X1_HDMI2_CLICK_ACTION = "WIDGET4X1_HDMI2_CLICK_ACTION";

    @Override
    public void onEnabled(Context context)
    {
        Log.d(TAG, "RemoteControlWidget4x1:onEnabled");

        super.onEnabled(context);

        Intent service4x1 = new Intent(context, RemoteControlWidgetService4x1.class);
        // A non-null empty action keeps this start distinguishable from the six click intents
        // built in onUpdate.
        service4x1.setAction("");
        context.startService(service4x1);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.d(TAG, "RemoteControlWidget4x1:onUpdate");

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Runs once per instance id passed in; an empty array updates nothing.
        for (int appWidgetId : appWidgetIds)
        {
            Log.d(TAG, "RemoteControlWidget4x1:onUpdate:appWidgetId:" + appWidgetId);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.remote_control_widget_layout4x1);

            Intent powerIntent = new Intent();
            powerIntent.setAction(WIDGET4X1_POWER_CLICK_ACTION);

            // All six PendingIntents of one instance share request code appWidgetId. They stay
            // distinct because their actions differ, and intents with different actions never
            // match as the same PendingIntent.
            views.setOnClickPendingIntent(R.id.power, PendingIntent.getService(context, appWidgetId, powerIntent, 0));

            Intent logoIntent = new Intent();
            logoIntent.setAction(WIDGET4X1_LOGO_CLICK_ACTION);

            views.setOnClickPendingIntent(R.id.logo, PendingIntent.getService(context, appWidgetId, logoIntent, 0));

            Intent dpIntent = new Intent();
            dpIntent.setAction(WIDGET4X1_DP_CLICK_ACTION);

            views.setOnClickPendingIntent(R.id.displayport, PendingIntent.getService(context, appWidgetId, dpIntent, 0));

            Intent dviIntent = new Intent();
            dviIntent.setAction(WIDGET4X1_DVI_CLICK_ACTION);

            views.setOnClickPendingIntent(R.id.dvi, PendingIntent.getService(context, appWidgetId, dviIntent, 0));

            Intent hdmi1Intent = new Intent();
            hdmi1Intent.setAction(WIDGET4X1_HDMI1_CLICK_ACTION);

            views.setOnClickPendingIntent(R.id.hdmi1, PendingIntent.getService(context, appWidgetId, hdmi1Intent, 0));

            Intent hdmi2Intent = new Intent();
            hdmi2Intent.setAction(WIDGET4X1_HDMI2_CLICK_ACTION);

            views.setOnClickPendingIntent(R.id.hdmi2, PendingIntent.getService(context, appWidgetId, hdmi2Intent, 0));

            // Replaces this instance's whole view tree, so every button must be bound before this
            // call or it is left without a click handler.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        Log.d(TAG, "RemoteControlWidget4x1:onDeleted");

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
        Log.d(TAG, "RemoteControlWidget4x1:onDisabled");

        super.onDisabled(context);

        Intent service4x1 = new Intent(context, RemoteControlWidgetService4x1.class);
        // Stops the service started in onEnabled once the last instance is gone.
        context.stopService(service4x1);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Calling super lets AppWidgetProvider dispatch the broadcast to onEnabled, onUpdate,
        // onDeleted or onDisabled; without it those methods would never run.
        Log.d(TAG, "RemoteControlWidget4x1:onReceive");

        super.onReceive(context, intent);
    }

}
