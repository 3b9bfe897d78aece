/*
 * Drives a home-screen widget that shows the day, date, time, current temperature, city and a
 * five-day forecast. On each update, buildUpdate fills one shared RemoteViews with the day and
 * date and reads a location from a CSV file on external storage into the static data list. It then
 * starts two background requests to OpenWeatherMap, whose replies write onto that same RemoteViews
 * and push it as partial updates. onUpdate also schedules MyService hourly, and onEnabled and
 * onDisabled start and stop a one-second broadcast alarm to AlarmManagerBroadcastReceiver. The
 * sync button's broadcast is handled by MyWidgetIntentReceiver, which reuses ReadFile and data
 * from here.
 */
package com.weather.clock.LiveClockWeather.widgetsdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weather.clock.LiveClockWeather.R;
import com.weather.clock.LiveClockWeather.extra.ConnectionDetector;
import com.weather.clock.LiveClockWeather.extra.CsvFileReader;
import com.weather.clock.LiveClockWeather.extra.CsvModel;
import com.weather.clock.LiveClockWeather.extra.PreferenceHelper;
import com.weather.clock.LiveClockWeather.extra.TempUnitConverter;
import com.weather.clock.LiveClockWeather.extra.Util;
import com.weather.clock.LiveClockWeather.fileuploadingoperation.FileOperation;
import com.weather.clock.LiveClockWeather.models.DailyWeatherModels;
import com.weather.clock.LiveClockWeather.models.SingleWeatherModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidget extends AppWidgetProvider {
    /**
     * Set by buildUpdate and read by both tasks when their replies arrive, so buildUpdate must run
     * before either task is started.
     */
    Context mContext;
    /**
     * The one RemoteViews that buildUpdate creates and both tasks add to. Because each task pushes
     * this same object, a forecast reply also re-sends the day, date and any current-weather
     * values already set on it, and the reverse.
     */
    RemoteViews remoteViews;
    FileOperation fileOperation;
    /**
     * Static so that MyWidgetIntentReceiver reads the same rows. ReadFile replaces the whole list
     * rather than adding to it.
     */
    public static ArrayList<CsvModel> data = new ArrayList<CsvModel>();

    /**
     * Holds the last forecast list; only indices 1 to 5 are shown.
     */
    ArrayList<DailyWeatherModels.List> weatherlisttemp = new ArrayList<>();

    /**
     * PendingIntent for MyService, created at most once per provider instance by onUpdate.
     */
    private PendingIntent service = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // TIME is cut back to the start of the current hour, e.g. a call at 14:37:12.500 gives
        // 14:00:00.000.
        Calendar TIME = Calendar.getInstance();
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);
        // buildUpdate has to run before the click intent is set below, because it creates
        // remoteViews; on a fresh instance the field would otherwise be null.
        buildUpdate(context);
        Intent i = new Intent(context, MyService.class);
        if (service == null) {
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same intent and
            // request code before a new one is made.
            service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // Fires at the top of the current hour and then every hour. RTC does not wake the device,
        // so a due run waits until it is awake. The start time is usually already past, so the
        // first run happens at once.
        alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), AlarmManager.INTERVAL_HOUR, service);


        // The click intent is set on the shared remoteViews that buildUpdate filled, which the
        // weather replies push, and on the per-widget views built in the loop below, which are
        // pushed at once, with no network too.
        remoteViews.setOnClickPendingIntent(R.id.sync_button, buildButtonPendingIntent(context));

        // The ids come from the manager rather than the appWidgetIds argument, so every placed
        // instance of this provider gets the time text.
        ComponentName thisWidget = new ComponentName(context, MyWidget.class);

        for (int widgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {

            // Each widget gets a fresh layout holding only the time text. It is pushed as a partial
            // update, so the views that buildUpdate set just before stay.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
            // Set the text
            remoteViews.setTextViewText(R.id.tv_time, AlarmManagerBroadcastReceiver.getCurrentTime("hh:mm"));
            remoteViews.setTextViewText(R.id.tv_ampm, AlarmManagerBroadcastReceiver.getCurrentTime(":ss aa"));
            remoteViews.setOnClickPendingIntent(R.id.sync_button, buildButtonPendingIntent(context));

            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);


        }

    }

    @Override
    public void onDisabled(Context context) {
        // Cancel any pending alarms when the last instance is removed
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // An equal intent with request code 0 yields a PendingIntent matching the one onEnabled
        // registered, which cancel needs in order to find that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        // service is null on any instance that never ran onUpdate, such as the one the system
        // makes for this broadcast, so the one that onUpdate made is looked up.
        if (service == null)
            service = PendingIntent.getService(context, 0, new Intent(context, MyService.class), PendingIntent.FLAG_NO_CREATE);
        if (service != null)
            alarmManager.cancel(service);
        super.onDisabled(context);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        Calendar cal = Calendar.getInstance();
        // Starts three seconds from now and repeats every 1000 ms, waking the device. onDisabled
        // stops it by rebuilding the same PendingIntent.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, 1000, pi);
    }

    /**
     * Each call bumps MyWidgetIntentReceiver.clickCount, so the count tracks how often the intent
     * is built, not clicks: one onUpdate with two widgets adds three, one for the shared views and
     * one per widget. The intent carries only the WIDGET_BUTTON action that
     * MyWidgetIntentReceiver.onReceive checks. Request code 0 with FLAG_UPDATE_CURRENT means every
     * call returns the same PendingIntent.
     */
    public static PendingIntent buildButtonPendingIntent(Context context) {
        ++MyWidgetIntentReceiver.clickCount;

        Intent intent = new Intent();
        intent.setAction(AlarmManagerBroadcastReceiver.WIDGET_BUTTON);
        return (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the update, enable, disable and delete broadcasts to the
        // methods above.
        super.onReceive(context, intent);

    }

    /**
     * Builds a fresh remoteViews, starts the weather requests when the CSV gives a location and a
     * connection exists, and pushes the views at once. The replies arrive later and are layered on
     * by partial updates.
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
        // Both formats use the default locale. sdf_full gives the weekday name, and sdf_day the
        // weekday, a short month name and a two-digit day.
        SimpleDateFormat sdf_day = new SimpleDateFormat("EEEE, MMM dd");
        String day_full = sdf_full.format(cal.getTime());
        remoteViews.setTextViewText(R.id.tv_dayname, day_full);
        remoteViews.setTextViewText(R.id.tv_date, sdf_day.format(cal.getTime()));

        // The file is re-read on every update, so the location used is whatever the file holds
        // now.
        ReadFile();
        // An empty list skips both the requests and the toast; the push below still shows the day
        // and date.
        if (data.size() > 0) {
            Boolean isInternetPresent = false;
            ConnectionDetector cd = new ConnectionDetector(mContext);
            isInternetPresent = cd.isConnectingToInternet();

            // Row 0 goes into the request URLs as lat and row 1 as lon, so the file needs both
            // rows in that order.
            String currentlat = data.get(0).getStrValue();
            String currentlog = data.get(1).getStrValue();
            Log.e("TAG", "buildUpdate:.... " + currentlat + " >>> " + currentlog);
            if (isInternetPresent) {
                GetAddData getAddData = new GetAddData();
                getAddData.execute(currentlat, currentlog);

                GetForecastData getForecast = new GetForecastData();
                // Both tasks use the same fileOperation. execute queues them on the serial
                // executor, so the forecast GET starts only after the current-weather one ends.
                getForecast.execute(currentlat, currentlog);
            } else {
                // With no connection only a toast is shown. The full update below leaves the
                // weather fields empty until a later refresh.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            }
        }


        ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // This is a full update over every instance and replaces all views each widget showed, so
        // earlier weather values are gone until the replies arrive.
        manager.updateAppWidget(thisWidget, remoteViews);
    }

    /**
     * Makes sure a hidden .data folder in the external storage root exists, then replaces data
     * with the rows of weather.csv inside it. If mkdir fails, data keeps its earlier contents.
     */
    public static void ReadFile() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + ".data");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            String path = folder.getAbsolutePath();
            String csvFile = path + "/" + "weather.csv";
            data = CsvFileReader.readCsvFile(csvFile);
        }
    }

    /**
     * Fetches current weather for the lat and lon passed to execute, then writes the temperature,
     * city and icon onto the shared remoteViews.
     */
    private class GetAddData extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e("TAG", "doInBackground: " + strings[0] + " > " + strings[1]);
            // strings[0] and strings[1] are placed into the query exactly as read from the file,
            // with no encoding.
            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/weather?lat=" + strings[0] + "&lon=" + strings[1] + "&cnt=10&appid=YOUR_OPENWEATHERMAP_API_KEY");
            String response = fileOperation.finish();
            return response;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                String newtemp = "";
                // A reply that is not JSON makes Gson throw, and a null reply yields null and then
                // a NullPointerException. Both are caught below and leave the widget unchanged.
                SingleWeatherModel singleWeatherInfo = new Gson().fromJson(res, SingleWeatherModel.class);
                // Only a reply whose cod field equals 200, ignoring case, changes the views; any
                // other code leaves them as they were.
                if (singleWeatherInfo.getCod().equalsIgnoreCase("200")) {
                    JSONObject obj = new JSONObject(res);
                    JSONObject mainInfo = obj.getJSONObject("main");
                    String tempC = mainInfo.getString("temp");
                    // intValue truncates toward zero, so a converted 71.9 shows as 71 and -3.7 as
                    // -3.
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
                    // The icon code of the first weather entry is turned into an image resource by
                    // MyService.setWeatherBG.
                    remoteViews.setImageViewResource(R.id.tv_icon_current, MyService.setWeatherBG(mContext, singleWeatherInfo.getWeather().get(0).getIcon().toString()));
                    Log.e("TAG", "onPostExecute:=====" + singleWeatherInfo.getWeather().get(0).getIcon());


                    ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                    // Because this is a partial update, the time and forecast views already on
                    // each widget stay.
                    manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);

                }

            } catch (Exception e) {
                // Any parse or lookup failure ends here and skips the push, so nothing on the
                // widget changes.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches a daily forecast of up to 16 days and fills the five day names and icons from
     * entries 1 to 5.
     */
    private class GetForecastData extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e("TAG", "doInBackground: " + strings[0] + " >> " + strings[1]);
            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + strings[0] + "&lon=" + strings[1] + "&cnt=16&appid=YOUR_OPENWEATHERMAP_API_KEY");
            String response = fileOperation.finish();
            return response;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                DailyWeatherModels dailyWeatherModel = new Gson().fromJson(res, DailyWeatherModels.class);
                if (dailyWeatherModel.getCod().equalsIgnoreCase("200")) {
                    ArrayList<DailyWeatherModels.List> weatherlist = new ArrayList<>();

                    // weatherlisttemp is an instance field, so it is emptied first and indices 1 to
                    // 5 read this response, skipping index 0 for the next five days.
                    weatherlisttemp.clear();
                    weatherlisttemp.addAll(dailyWeatherModel.getList());
                    // The zone id saved under this key decides which weekday each timestamp falls
                    // on.
                    String zoneid = PreferenceHelper.getFromUserDefaults(mContext, "PRF_TIMEZOONE_ID");

                    // dt is in seconds and is multiplied by 1000 for milliseconds, e.g. 86400
                    // becomes 86,400,000. A list with fewer than six entries throws here, so
                    // nothing from this reply is pushed.
                    remoteViews.setTextViewText(R.id.tv_day1, "" + Util.getDateNew(Long.parseLong(weatherlisttemp.get(1).getDt()) * 1000, "EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day2, "" + Util.getDateNew(Long.parseLong(weatherlisttemp.get(2).getDt()) * 1000, "EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day3, "" + Util.getDateNew(Long.parseLong(weatherlisttemp.get(3).getDt()) * 1000, "EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day4, "" + Util.getDateNew(Long.parseLong(weatherlisttemp.get(4).getDt()) * 1000, "EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day5, "" + Util.getDateNew(Long.parseLong(weatherlisttemp.get(5).getDt()) * 1000, "EEEE", zoneid));


                    // Each slot gets the resource for the icon code of that day's first weather
                    // entry.
                    remoteViews.setImageViewResource(R.id.tv_icon1, MyService.setWeatherBG(mContext, weatherlisttemp.get(1).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon2, MyService.setWeatherBG(mContext, weatherlisttemp.get(2).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon3, MyService.setWeatherBG(mContext, weatherlisttemp.get(3).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon4, MyService.setWeatherBG(mContext, weatherlisttemp.get(4).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon5, MyService.setWeatherBG(mContext, weatherlisttemp.get(5).getWeather().get(0).getIcon().toString()));

                    remoteViews.setImageViewResource(R.id.tv_icon1, MyService.setWeatherBG(mContext, weatherlisttemp.get(1).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon2, MyService.setWeatherBG(mContext, weatherlisttemp.get(2).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon3, MyService.setWeatherBG(mContext, weatherlisttemp.get(3).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon4, MyService.setWeatherBG(mContext, weatherlisttemp.get(4).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon5, MyService.setWeatherBG(mContext, weatherlisttemp.get(5).getWeather().get(0).getIcon().toString()));

                    ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                    manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
                }

            } catch (Exception e) {
                // Parse errors, a short list or a dt that is not a number all end here, with no
                // update pushed.
                e.printStackTrace();
            }
        }
    }
}
