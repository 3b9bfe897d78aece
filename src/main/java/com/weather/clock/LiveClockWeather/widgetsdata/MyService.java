/*
 * Refreshes MyWidget with the date and the weather for the location held in MyWidget.data. Each
 * start command runs buildUpdate, which writes the day name and date into a new RemoteViews,
 * pushes it at once and, when online, starts two AsyncTasks: one for current conditions and one
 * for the daily forecast. Their onPostExecute handlers write into the shared remoteViews field and
 * push partial updates. The current-conditions handler also starts a time zone lookup whose id is
 * saved in preferences and read back when forecast day names are formatted. Parse and network
 * failures are logged or printed, and the failing step pushes no update.
 */
package com.weather.clock.LiveClockWeather.widgetsdata;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weather.clock.LiveClockWeather.R;
import com.weather.clock.LiveClockWeather.extra.ConnectionDetector;
import com.weather.clock.LiveClockWeather.extra.PreferenceHelper;
import com.weather.clock.LiveClockWeather.extra.TempUnitConverter;
import com.weather.clock.LiveClockWeather.extra.Util;
import com.weather.clock.LiveClockWeather.fileuploadingoperation.FileOperation;
import com.weather.clock.LiveClockWeather.models.DailyWeatherModels;
import com.weather.clock.LiveClockWeather.models.SingleWeatherModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    /**
     * Reassigned on each buildUpdate call; the async handlers read this field when they finish, so
     * they write into whichever view set is current then, not necessarily the one from the run
     * that started them.
     */
    RemoteViews remoteViews;
    /**
     * Set by buildUpdate; the tasks use it for preferences, resources and the widget manager.
     */
    Context mContext;
    /**
     * Shared by both weather tasks; each task's doInBackground makes its request on it and then
     * takes the reply from finish().
     */
    FileOperation fileOperation;
    /**
     * Holds the latest daily forecast entries between the parse and the view updates.
     */
    ArrayList<DailyWeatherModels.List> weatherlisttemp = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command triggers a full refresh, including fresh network requests when
        // online.
        buildUpdate(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public void buildUpdate(Context context) {
        mContext = context;
        fileOperation = new FileOperation(mContext);
        String dateString = DateFormat.format("hh:mm:ss", new Date()).toString();
        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);
        Calendar cal = Calendar.getInstance();
        // Both formats use the device locale and time zone, giving for example Monday and Monday,
        // Jan 05.
        SimpleDateFormat sdf_full = new SimpleDateFormat("EEEE");
        SimpleDateFormat sdf_day = new SimpleDateFormat("EEEE, MMM dd");
        String day_full = sdf_full.format(cal.getTime());
        remoteViews.setTextViewText(R.id.tv_dayname, day_full);
        remoteViews.setTextViewText(R.id.tv_date, sdf_day.format(cal.getTime()));
        // The location is taken from MyWidget.data after MyWidget.ReadFile(); with an empty list
        // no weather request is made and only the date is pushed.
        MyWidget.ReadFile();
        if (MyWidget.data.size() > 0) {
            Boolean isInternetPresent = false;
            ConnectionDetector cd = new ConnectionDetector(mContext);
            isInternetPresent = cd.isConnectingToInternet();
            // Entry 0 is used as latitude and entry 1 as longitude, and they are passed to the
            // tasks in that order.
            String currentlat = MyWidget.data.get(0).getStrValue();
            String currentlog = MyWidget.data.get(1).getStrValue();
            Log.e("TAG", "buildUpdate:.... " + currentlat + " >>> " + currentlog);
            if (isInternetPresent) {
                // Both tasks are started with execute(), which on current Android versions queues
                // them on one serial executor, so their requests on the shared fileOperation run
                // one after another.
                new GetAddData().execute(currentlat, currentlog);
                new GetForecastData().execute(currentlat, currentlog);
            } else {
                // Offline, the user sees a short toast and no weather task starts.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            }
        }
        // Push update for this widget to the home screen
        ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
        // Pushed straight away with only the date texts set, as a partial update that keeps the
        // time and the last weather; the weather values arrive in later updates.
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }


    /**
     * Reads the whole response body line by line and joins the lines with no separator, so line
     * breaks in the body are lost; the stream is closed and the connection dropped in the finally
     * block.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.e("Exception while", e.toString());
        } finally {
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Renders a string in the weather-icon font as white anti-aliased glyphs on a transparent 100
     * by 84 bitmap, at text size 45, centered horizontally on x 60 with its baseline at y 60.
     */
    public Bitmap buildUpdate(Context mContext, String time) {
        Bitmap myBitmap = Bitmap.createBitmap(100, 84, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        Typeface clock = Typeface.createFromAsset(mContext.getAssets(), "fonts/weathericonsfont.ttf");
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(clock);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(45);
        paint.setTextAlign(Paint.Align.CENTER);
        myCanvas.drawText(time, 60, 60, paint);
        return myBitmap;
    }

    /**
     * Same drawing as the two-argument buildUpdate, on a 100 by 100 bitmap with size 55 text
     * centered on x 70 and its baseline at y 90.
     */
    public Bitmap buildUpdate2(Context mContext, String time) {
        Bitmap myBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        Typeface clock = Typeface.createFromAsset(mContext.getAssets(), "fonts/weathericonsfont.ttf");
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(clock);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(55);
        paint.setTextAlign(Paint.Align.CENTER);
        myCanvas.drawText(time, 70, 90, paint);
        return myBitmap;
    }


    /**
     * Maps a weather icon code to a drawable named bg_ plus the code, so icon 10n looks up bg_10n.
     * getIdentifier gives 0 when no such drawable exists, and that 0 is returned as is.
     */
    public static int setWeatherBG(Context mContext, String bgname) {
        String filename = "bg_" + bgname;
        int resdID = mContext.getResources().getIdentifier(filename, "drawable", mContext.getPackageName());
        Drawable res;
        if (resdID != 0) {
            res = mContext.getResources().getDrawable(resdID);
        }
        return resdID;
    }


    /**
     * Fetches current conditions on a background thread and applies them on the main thread in
     * onPostExecute.
     */
    private class GetAddData extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            Log.e("TAG", "doInBackground: " + params[0] + " > " + params[1]);
            // Latitude and longitude go into the query string as given, without encoding.
            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/weather?lat=" + params[0] + "&lon=" + params[1] + "&cnt=10&appid=YOUR_OPENWEATHERMAP_APP_ID");
            return fileOperation.finish();
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                // Gson returns null for an empty reply, so a failed request ends in an exception
                // that the catch below prints, and nothing is pushed.
                SingleWeatherModel singleWeatherInfo = new Gson().fromJson(res, SingleWeatherModel.class);
                // Only a reply whose cod text equals 200, ignoring case, updates the widget; other
                // codes are dropped without a message.
                if (singleWeatherInfo.getCod().equalsIgnoreCase("200")) {
                    JSONObject reader = new JSONObject(res);
                    JSONObject main = reader.getJSONObject("main");
                    // The temp field is read as a string, passed through
                    // TempUnitConverter.convertToFahrenheit and cut to an int by intValue(), so a
                    // result of 71.9 shows as 71°.
                    String newtemp = String.valueOf(TempUnitConverter.convertToFahrenheit(main.getString("temp")).intValue());
                    remoteViews.setTextViewText(R.id.current_temperature, newtemp + "°");
                    Double.parseDouble(singleWeatherInfo.getWind().getDeg());
                    double milesPerHour = 2.23694;
                    double cspeed = Double.parseDouble(singleWeatherInfo.getWind().getSpeed());
                    int speedMph = (int) (cspeed * milesPerHour);
                    double kmSpeed = cspeed * 3.6;
                    String kmSpeedText = String.format("%.2f", kmSpeed) + " km/h";
                    remoteViews.setTextViewText(R.id.tv_city, singleWeatherInfo.getName());
                    // The icon code of the first weather entry selects the drawable through
                    // setWeatherBG.
                    remoteViews.setImageViewResource(R.id.tv_icon_current, setWeatherBG(mContext, singleWeatherInfo.getWeather().get(0).getIcon().toString()));
                    GetTimezoneTask timezoneTask = new GetTimezoneTask();
                    // The reply's own coordinates and dt, not the stored ones, feed the time zone
                    // lookup; its result only reaches the forecast if it is saved before that task
                    // formats its day names.
                    timezoneTask.execute(singleWeatherInfo.getCoord().getLat(), singleWeatherInfo.getCoord().getLon(), singleWeatherInfo.getDt());
                    ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                    // Pushed as a partial update, so the clock and forecast views set by other
                    // updates stay.
                    manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
                    Log.e("TAG", "onPostExecute:=====" + singleWeatherInfo.getWeather().get(0).getIcon());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the time zone for a latitude, longitude and timestamp in seconds, and stores its id
     * in preferences for the forecast day names.
     */
    private class GetTimezoneTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... place) {
            String data = "";
            // dt from the weather reply is in seconds, which matches the timestamp this query
            // takes.
            String url = "https://maps.googleapis.com/maps/api/timezone/json?location=" + place[0].toString() + "," + place[1].toString() + "&timestamp=" + place[2].toString() + "&key=YOUR_GOOGLE_API_KEY";
            // The request URL carries the API key, so only its parameters are logged
            Log.e("TAG", "doInBackground: " + place[0] + "," + place[1] + " " + place[2]);
            try {
                // Any exception from the download is logged and an empty string is returned.
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("TAG", "doInBackground: " + result);
            JSONObject job;
            try {
                // An empty result makes the JSONObject constructor throw JSONException, which is
                // printed, so the stored id is left unchanged.
                job = new JSONObject(result);
                // Any status other than ZERO_RESULTS is taken as success; if that reply lacks
                // timeZoneId, getString throws and nothing is stored.
                if (!job.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
                    // Stored under the key PRF_TIMEZOONE_ID, spelled exactly so, which
                    // GetForecastData reads back.
                    PreferenceHelper.setValue(mContext, "PRF_TIMEZOONE_ID", job.getString("timeZoneId"));
                    Log.e("TAG", "onPostExecute:timeZoneId " + job.getString("timeZoneId"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Fetches up to 16 days of forecast and fills the five day slots from entries 1 to 5.
     */
    private class GetForecastData extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            Log.e("TAG", "doInBackground: " + params[0] + " >> " + params[1]);
            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + params[0] + "&lon=" + params[1] + "&cnt=16&appid=YOUR_OPENWEATHERMAP_APP_ID");
            return fileOperation.finish();
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                DailyWeatherModels dailyWeatherModel = new Gson().fromJson(res, DailyWeatherModels.class);
                // Fewer than six entries make the get calls below throw; the catch prints it and
                // no update is pushed, though views set before the failure stay in remoteViews.
                if (dailyWeatherModel.getCod().equalsIgnoreCase("200")) {
                    ArrayList<DailyWeatherModels.List> dailyWeatherList = new ArrayList<>();
                    // The service lives on between hourly runs, so the list is emptied first and
                    // indexes 1 to 5 point at this forecast.
                    weatherlisttemp.clear();
                    weatherlisttemp.addAll(dailyWeatherModel.getList());
                    // Read from preferences as saved by an earlier or the current time zone
                    // lookup; it decides in which time zone each day name is computed.
                    String zoneid = PreferenceHelper.getFromUserDefaults(mContext, "PRF_TIMEZOONE_ID");
                    // dt is in seconds, so it is multiplied by 1000 for milliseconds; 1700000000
                    // becomes 1700000000000 before it is formatted as a full weekday name.
                    remoteViews.setTextViewText(R.id.tv_day1, Util.getDateNew(Long.parseLong(weatherlisttemp.get(1).getDt()) * 1000, "EEEE", zoneid) + "");
                    remoteViews.setTextViewText(R.id.tv_day2, Util.getDateNew(Long.parseLong(weatherlisttemp.get(2).getDt()) * 1000, "EEEE", zoneid) + "");
                    remoteViews.setTextViewText(R.id.tv_day3, Util.getDateNew(Long.parseLong(weatherlisttemp.get(3).getDt()) * 1000, "EEEE", zoneid) + "");
                    remoteViews.setTextViewText(R.id.tv_day4, Util.getDateNew(Long.parseLong(weatherlisttemp.get(4).getDt()) * 1000, "EEEE", zoneid) + "");
                    remoteViews.setTextViewText(R.id.tv_day5, Util.getDateNew(Long.parseLong(weatherlisttemp.get(5).getDt()) * 1000, "EEEE", zoneid) + "");

                    remoteViews.setImageViewResource(R.id.tv_icon1, setWeatherBG(mContext, weatherlisttemp.get(1).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon2, setWeatherBG(mContext, weatherlisttemp.get(2).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon3, setWeatherBG(mContext, weatherlisttemp.get(3).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon4, setWeatherBG(mContext, weatherlisttemp.get(4).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon5, setWeatherBG(mContext, weatherlisttemp.get(5).getWeather().get(0).getIcon().toString()));


                    double day1max = Double.parseDouble(weatherlisttemp.get(1).getTemp().getMax());
                    double day1min = Double.parseDouble(weatherlisttemp.get(1).getTemp().getMin());
                    // Each slot shows the midpoint of the day's min and max; max 20 and min 10
                    // give 15.0.
                    double day1mean = (day1min + day1max) / 2;

                    double day2max = Double.parseDouble(weatherlisttemp.get(2).getTemp().getMax());
                    double day2min = Double.parseDouble(weatherlisttemp.get(2).getTemp().getMin());
                    double day2mean = (day2min + day2max) / 2;

                    double day3max = Double.parseDouble(weatherlisttemp.get(3).getTemp().getMax());
                    double day3min = Double.parseDouble(weatherlisttemp.get(3).getTemp().getMin());
                    double day3mean = (day3min + day3max) / 2;

                    double day4max = Double.parseDouble(weatherlisttemp.get(4).getTemp().getMax());
                    double day4min = Double.parseDouble(weatherlisttemp.get(4).getTemp().getMin());
                    double day4mean = (day4min + day4max) / 2;

                    double day5max = Double.parseDouble(weatherlisttemp.get(5).getTemp().getMax());
                    double day5min = Double.parseDouble(weatherlisttemp.get(5).getTemp().getMin());
                    double day5mean = (day5min + day5max) / 2;

                    // The mean goes back to text, for example 15.0, passes through
                    // convertToFahrenheit and is truncated with intValue() before the degree sign
                    // is added.
                    remoteViews.setTextViewText(R.id.tv_weather1, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(day1mean)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather2, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(day2mean)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather3, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(day3mean)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather4, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(day4mean)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather5, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(day5mean)).intValue()) + "°");
                    ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                    // One partial update pushes all five day names, icons and temperatures
                    // together.
                    manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Reads a string from another installed package's shared preferences file: an unknown
         * package gives null, and a missing key gives an empty string.
         */
        public String getPrefDetail(Context context, String packagename, String prefname, String key) {
            String data = null;
            try {
                Context c = context.createPackageContext(packagename, 0);
                SharedPreferences mPre = c.getSharedPreferences(prefname, MODE_PRIVATE);
                data = mPre.getString(key, "");
                Log.e("wallpapaername", "" + data);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("wallpapaername", e.toString());
            }
            return data;
        }
    }
}
