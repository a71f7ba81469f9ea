/*
 * Drives a home-screen widget whose title comes from the preferences that AppWidgetActivity
 * writes. Each widget has a settings button that opens that activity, plus on and off buttons that
 * broadcast the toggle action back to this provider with power state 1 or 0. onReceive routes that
 * action to onToggle, which hands the widget id and state to AppWidgetJobService and then redraws
 * only that widget. onDeleted removes the preference keys stored for each deleted widget.
 */
package com.melmelio.smart.control.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melmelio.smart.control.R;

import java.util.Locale;

public class AppWidget extends AppWidgetProvider {

    /**
     * Custom action carried by the on and off button intents, matched in onReceive.
     */
    public static final String ACTION_APPWIDGET_TOGGLE =
            "com.melmelio.smart.control.action.APPWIDGET_TOGGLE";

    public static final String EXTRA_POWER_STATE = "power_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate and onDeleted; the
        // toggle action is not one of them, so it is checked separately below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (ACTION_APPWIDGET_TOGGLE.equals(action)) {
            onToggle(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs =
                context.getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            // The same "%d_title" pattern as KEY_APPWIDGET_TITLE, e.g. id 42 reads "42_title"; a
            // widget not yet configured shows an empty string.
            String title =
                    prefs.getString(String.format(Locale.getDefault(), "%d_title", appWidgetId), "");

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            views.setTextViewText(R.id.button_settings, title);

            Intent settingsIntent = new Intent(context, AppWidgetActivity.class);
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // PendingIntent matching ignores extras, so setting the intent's own URI as data keeps
            // each widget's intents distinct even with request code 0. Without it,
            // FLAG_UPDATE_CURRENT would let one widget's extras overwrite another's.
            settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent settingsPendingIntent =
                    PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_settings, settingsPendingIntent);

            Intent onIntent = new Intent(context, AppWidget.class);
            onIntent.setAction(AppWidget.ACTION_APPWIDGET_TOGGLE);
            onIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The on button sends 1 and the off button sends 0. Both carry data that differs by
            // this value, so they stay separate PendingIntents.
            onIntent.putExtra(EXTRA_POWER_STATE, 1);
            onIntent.setData(Uri.parse(onIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent onPendingIntent =
                    PendingIntent.getBroadcast(context, 0, onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_on, onPendingIntent);

            Intent offIntent = new Intent(context, AppWidget.class);
            offIntent.setAction(AppWidget.ACTION_APPWIDGET_TOGGLE);
            offIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            offIntent.putExtra(EXTRA_POWER_STATE, 0);
            offIntent.setData(Uri.parse(offIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent offPendingIntent =
                    PendingIntent.getBroadcast(context, 0, offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.button_off, offPendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs =
                context.getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            // Keys are built with the same template and id as when they were saved, so the title,
            // device set and both scan flags of each removed widget are dropped.
            prefs.edit()
                    .remove(String.format(Locale.getDefault(),
                            AppWidgetActivity.KEY_APPWIDGET_TITLE, appWidgetId))
                    .remove(String.format(Locale.getDefault(),
                            AppWidgetActivity.KEY_APPWIDGET_DEVICES, appWidgetId))
                    .remove(String.format(Locale.getDefault(),
                            AppWidgetActivity.KEY_APPWIDGET_RUN_BLE_SCAN, appWidgetId))
                    .remove(String.format(Locale.getDefault(),
                            AppWidgetActivity.KEY_APPWIDGET_RUN_GATEWARE_SCAN, appWidgetId))
                    .apply();
        }
    }

    public void onToggle(Context context, Intent intent) {
        // Missing extras fall back to widget id 0 and power state 1.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        int powerState = intent.getIntExtra(EXTRA_POWER_STATE, 1);

        Intent jobIntent = new Intent(context, AppWidgetJobService.class);
        jobIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        jobIntent.putExtra(EXTRA_POWER_STATE, powerState);
        // The id and power state are passed unchanged to AppWidgetJobService, which does the work
        // outside this receiver.
        AppWidgetJobService.enqueueWork(context, jobIntent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Rebuilds and re-pushes the views for this one widget only.
        onUpdate(context, appWidgetManager, new int[] { appWidgetId });
    }
}
