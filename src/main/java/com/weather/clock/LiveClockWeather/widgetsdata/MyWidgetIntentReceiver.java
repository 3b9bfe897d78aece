/*
 * Handles the sync-button broadcast of the widgets that MyWidget provides and refreshes their
 * current temperature and city. buildUpdate re-reads the CSV location through MyWidget.ReadFile,
 * shows a progress bar in place of the button and starts one current-weather request. The reply
 * writes onto the same RemoteViews and brings the button back. Every push is a partial update to
 * all MyWidget instances, so views this class does not set are left alone.
 */
package com.weather.clock.LiveClockWeather.widgetsdata;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weather.clock.LiveClockWeather.R;
import com.weather.clock.LiveClockWeather.extra.ConnectionDetector;
import com.weather.clock.LiveClockWeather.extra.TempUnitConverter;
import com.weather.clock.LiveClockWeather.fileuploadingoperation.FileOperation;
import com.weather.clock.LiveClockWeather.models.SingleWeatherModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MyWidgetIntentReceiver extends BroadcastReceiver {
    Context mContext;
    /**
     * Incremented by MyWidget.buildButtonPendingIntent; nothing in onReceive changes it.
     */
    public static int clickCount = 0;
    private boolean screenOff;
    RemoteViews remoteViews;
    FileOperation fileOperation;
    private String[] msg = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the WIDGET_BUTTON action that MyWidget's click intent carries starts a refresh; any
        // other action is ignored.
        if (intent.getAction().equals(AlarmManagerBroadcastReceiver.WIDGET_BUTTON)) {
            buildUpdate(context);


        }

    }

    /**
     * This hides the sync button and shows the progress bar when a request starts. The views are
     * pushed as a partial update, so the date and weather fields stay until the reply.
     */
    public void buildUpdate(Context context) {
        mContext = context;
        fileOperation = new FileOperation(mContext);
        String time = "hh:mm:ss";
        CharSequence ti = DateFormat.format(time, new Date()).toString();
        remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_layout);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf_full = new SimpleDateFormat("EEEE");
        SimpleDateFormat sdf_day = new SimpleDateFormat("MMMM,dd");
        String day_full = sdf_full.format(cal.getTime());
        // Only the day name is set here. The date that MyWidget set stays, because the push is
        // partial.
        remoteViews.setTextViewText(R.id.tv_dayname, day_full);

        // Reuses MyWidget's reader, which replaces the static MyWidget.data shared with the
        // provider.
        MyWidget.ReadFile();
        if (MyWidget.data.size() > 0) {
            Boolean isInternetPresent = false;
            ConnectionDetector cd = new ConnectionDetector(mContext);
            isInternetPresent = cd.isConnectingToInternet();
            // Row 0 is sent as lat and row 1 as lon, as in MyWidget.buildUpdate.
            String currentlat = MyWidget.data.get(0).getStrValue();
            String currentlog = MyWidget.data.get(1).getStrValue();
            Log.e("TAG", "buildUpdate:.... " + currentlat + " >>> " + currentlog);
            if (isInternetPresent) {
                remoteViews.setViewVisibility(R.id.sync_button, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progressBar1, View.VISIBLE);
                GetAddData getAddData = new GetAddData();
                getAddData.execute(currentlat, currentlog);
            } else {
                // Offline or with an empty file no request starts, so the sync button stays.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            }
        }

        ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // The progress bar appears before any reply, because onPostExecute is posted to the main
        // thread and cannot run until onReceive returns.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    private String getDesc(Context c) {
        if (clickCount >= msg.length)
            clickCount = 0;
        return msg[clickCount];
    }


    private String getTitle() {
        return "Funny Jokes";
    }

    /**
     * Fetches current weather for the given lat and lon and writes only the temperature and city;
     * unlike MyWidget's task, it sets no icon.
     */
    private class GetAddData extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            remoteViews.setViewVisibility(R.id.sync_button, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.progressBar1, View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e("TAG", "doInBackground: " + strings[0] + " > " + strings[1]);
            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/weather?lat=" + strings[0] + "&lon=" + strings[1] + "&cnt=10&appid=YOUR_OPENWEATHERMAP_API_KEY");
            // The returned string is handed to onPostExecute on the main thread.
            String response = fileOperation.finish();
            return response;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                String newtemp = "";
                SingleWeatherModel singleWeatherInfo = new Gson().fromJson(res, SingleWeatherModel.class);
                // Only cod 200, compared ignoring case, changes the temperature and city. A null
                // reply throws and is caught below.
                if (singleWeatherInfo.getCod().equalsIgnoreCase("200")) {
                    JSONObject obj = new JSONObject(res);
                    JSONObject mainInfo = obj.getJSONObject("main");
                    String tempC = mainInfo.getString("temp");
                    // intValue truncates, e.g. a converted 71.9 shows as 71.
                    newtemp = String.valueOf(TempUnitConverter.convertToFahrenheit(tempC).intValue());
                    remoteViews.setTextViewText(R.id.current_temperature, newtemp + "\u00B0");

                    double windDegree = Double.parseDouble(singleWeatherInfo.getWind().getDeg());
                    double milesPerHour = 2.23694;
                    double currentWindSpeed = Double.parseDouble(singleWeatherInfo.getWind().getSpeed());
                    int miles = (int) (currentWindSpeed * milesPerHour);
                    double kmPerHour = 3.6;
                    currentWindSpeed = currentWindSpeed * kmPerHour;
                    String windSpeedString = String.format("%.2f", currentWindSpeed) + " km/h";
                    remoteViews.setTextViewText(R.id.tv_city, singleWeatherInfo.getName());
                    Log.e("TAG", "onPostExecute:=====" + singleWeatherInfo.getWeather().get(0).getIcon());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The button and progress bar are reset after any reply, a failed one too.
            remoteViews.setViewVisibility(R.id.sync_button, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.progressBar1, View.INVISIBLE);
            ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
            // The same remoteViews still holds the day name and the earlier progress state, so
            // this push replays them along with the new values.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
        }
    }
}
