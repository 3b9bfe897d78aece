/*
 * Redraws the clock on every MyWidget instance each time the receiver fires. It builds a fresh
 * widget_layout view set with the hour and minute in one text and the seconds plus AM/PM marker in
 * another, then pushes it as a partial update so other widget content stays. getCurrentTime
 * formats the present moment with any pattern in the default locale and time zone.
 */
package com.weather.clock.LiveClockWeather.widgetsdata;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.weather.clock.LiveClockWeather.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This Class Use for BroadCast Receiver for widget Update Time on widget
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    public static String WIDGET_BUTTON = "com.weather.paris18.MyWidget.ACTION_WIDGET_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock, tagged with WIDGET_BUTTON, keeps the CPU running while the views
        // are built.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                WIDGET_BUTTON);
        wl.acquire();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        remoteViews.setTextViewText(R.id.tv_time, getCurrentTime("hh:mm"));
        // At 3:07:42 in the afternoon the two texts read 03:07 and :42 PM.
        remoteViews.setTextViewText(R.id.tv_ampm, getCurrentTime(":ss aa"));
        wl.release();
        ComponentName thisWidget = new ComponentName(context, MyWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    public static String getCurrentTime(String timeformat) {
        Format dateFormat = new SimpleDateFormat(timeformat);
        Format timeFormat = new SimpleDateFormat("hh:mm");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(new Date());
    }
}
