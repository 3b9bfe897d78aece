/*
 * Robolectric tests that drive the widget through the HomeScreen helpers. Each test installs a
 * weather.csv, adds the widget, fires its alarms, taps sync or removes it, and then reads what the
 * widget's views show. Expected weather is not written into the tests: fetch asks the same local
 * WeatherServer that the widget reaches and converts the reply the way the widget should. A new
 * server is started before each test and stopped after it, so server.requests starts empty each
 * time. fetch itself adds to that list, so tests that check the list read it before any fetch.
 */
package com.weather.clock.LiveClockWeather.widgetsdata;

import static launcher.HomeScreen.addWidget;
import static launcher.HomeScreen.fireAlarm;
import static launcher.HomeScreen.icon;
import static launcher.HomeScreen.installCsv;
import static launcher.HomeScreen.removeWidget;
import static launcher.HomeScreen.settle;
import static launcher.HomeScreen.tapSync;
import static launcher.HomeScreen.text;
import static launcher.HomeScreen.viewOf;
import static launcher.HomeScreen.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.weather.clock.LiveClockWeather.R;
import com.weather.clock.LiveClockWeather.extra.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import weatherserver.WeatherServer;

/**
 * Drives the widget as the home screen and the system do (stubs/launcher), against the weather
 * and time zone stand-in (stubs/weatherserver).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Each csv is a latitude line, then a longitude line, the two rows CsvFileReader reads; fetch
     * splits it the same way.
     */
    private static final String PARIS = "48.86\n2.35\n";
    /**
     * Longitude 151.21 gives round(151.21 / 15) = 10 hours east, which the time zone reply names
     * Etc/GMT-10.
     */
    private static final String SYDNEY = "-33.87\n151.21\n";
    /**
     * Slot i matches forecast entry i + 1, because entry 0 is today.
     */
    private static final int[] DAYS = {R.id.tv_day1, R.id.tv_day2, R.id.tv_day3, R.id.tv_day4, R.id.tv_day5};
    private static final int[] TEMPERATURES = {R.id.tv_weather1, R.id.tv_weather2, R.id.tv_weather3, R.id.tv_weather4, R.id.tv_weather5};

    private final Context context = RuntimeEnvironment.getApplication();
    private WeatherServer server;

    @Before
    public void startServer() throws Exception {
        server = WeatherServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sends the query the widget is expected to send, with cnt=16; the weather path ignores cnt.
     */
    private static JSONObject fetch(String csv, String path) throws Exception {
        String[] rows = csv.split("\n");
        try (InputStream in = new URL("http://api.openweathermap.org/data/2.5/" + path + "?lat=" + rows[0] + "&lon=" + rows[1] + "&cnt=16").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Truncates like the widget's int cast: 20.6 °C gives 69.08, shown as 69°, and a Fahrenheit
     * value of -0.5 gives 0°.
     */
    private static String fahrenheit(double celsius) {
        return (int) (celsius * 9 / 5 + 32) + "°";
    }

    /**
     * A forecast time is noon at the place, so the weekday depends on the zone: noon in UTC+10 is
     * 14:00 of the previous day in UTC-12.
     */
    private static String dayName(long seconds, String zone) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.of(zone)).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * The first full draw at add must already hold the clock, the date, the current weather and
     * five day names.
     */
    @Test
    public void addingTheWidgetShowsTimeDateAndTheWeather() throws Exception {
        installCsv(PARIS);
        int id = addWidget();

        LocalDate today = LocalDate.now();
        assertTrue(text(id, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(id, R.id.tv_ampm).matches(":\\d\\d (AM|PM)"));
        assertEquals(today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()), text(id, R.id.tv_dayname));
        assertTrue(text(id, R.id.tv_date).endsWith(String.format(Locale.ROOT, " %02d", today.getDayOfMonth())));
        JSONObject weather = fetch(PARIS, "weather");
        assertEquals("Paris", text(id, R.id.tv_city));
        assertEquals(fahrenheit(weather.getJSONObject("main").getDouble("temp")), text(id, R.id.current_temperature));
        assertEquals("bg_" + weather.getJSONArray("weather").getJSONObject(0).getString("icon"), icon(id, R.id.tv_icon_current));
        JSONArray days = fetch(PARIS, "forecast/daily").getJSONArray("list");
        for (int day = 1; day <= 5; day++) {
            // No zone id is saved before the first hourly run, so at add the days are named in the
            // device's zone.
            assertEquals(dayName(days.getJSONObject(day).getLong("dt"), TimeZone.getDefault().getID()), text(id, DAYS[day - 1]));
        }
        // Of the day icons, only slot 5 is checked, against forecast entry 5.
        assertEquals("bg_" + days.getJSONObject(5).getJSONArray("weather").getJSONObject(0).getString("icon"), icon(id, R.id.tv_icon5));
        assertTrue(viewOf(id).findViewById(R.id.sync_button).hasOnClickListeners());
        // 3 600 000 ms is the hourly refresh alarm.
        assertTrue(alarms().stream().anyMatch(alarm -> alarm.getIntervalMs() == 3_600_000));
    }

    @Test
    public void eachClockTickWritesTheTime() throws Exception {
        int id = addWidget();
        ((TextView) viewOf(id).findViewById(R.id.tv_time)).setText("");
        // The one-second alarm is the clock tick fired below.
        assertTrue(alarms().stream().anyMatch(alarm -> alarm.getIntervalMs() == 1000));

        fireAlarm("AlarmManagerBroadcastReceiver");

        assertTrue(text(id, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertTrue(!text(id, R.id.tv_date).isEmpty() && viewOf(id).findViewById(R.id.sync_button).hasOnClickListeners());
    }

    @Test
    public void hourlyRefreshSavesTheZoneAndFillsTheFiveDays() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // UTC-12 is far enough from Sydney's UTC+10 that days named in the device zone would be
        // different weekdays.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            installCsv(SYDNEY);
            int id = addWidget();
            fireAlarm("MyService");
            // Saved by the first hourly run from the time zone service's reply for the csv
            // location.
            assertEquals("Etc/GMT-10", PreferenceHelper.getFromUserDefaults(context, "PRF_TIMEZOONE_ID"));

            // the next run names the days in the saved zone, not in the device's
            fireAlarm("MyService");

            JSONArray days = fetch(SYDNEY, "forecast/daily").getJSONArray("list");
            for (int day = 1; day <= 5; day++) {
                JSONObject temp = days.getJSONObject(day).getJSONObject("temp");
                assertEquals(dayName(days.getJSONObject(day).getLong("dt"), "Etc/GMT-10"), text(id, DAYS[day - 1]));
                // A slot's temperature is the mean of that day's min and max, converted and
                // truncated.
                assertEquals(fahrenheit((temp.getDouble("min") + temp.getDouble("max")) / 2), text(id, TEMPERATURES[day - 1]));
            }
        } finally {
            // Restoring the zone in finally keeps later tests on the device zone even when an
            // assertion fails.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void aRunningServiceShowsTheNewestForecast() throws Exception {
        int id = addWidget();
        // The same service instance gets two start commands with a different csv before each one;
        // tv_weather1 must end up showing Sydney, the second location.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        installCsv(PARIS);
        service.startCommand(0, 1);
        settle();

        installCsv(SYDNEY);
        service.startCommand(0, 2);
        settle();

        JSONObject temp = fetch(SYDNEY, "forecast/daily").getJSONArray("list").getJSONObject(1).getJSONObject("temp");
        assertEquals(fahrenheit((temp.getDouble("min") + temp.getDouble("max")) / 2), text(id, R.id.tv_weather1));
    }

    @Test
    public void syncButtonShowsProgressThenTheWeather() throws Exception {
        installCsv(PARIS);
        int id = addWidget();
        ((TextView) viewOf(id).findViewById(R.id.tv_city)).setText("");

        // tapSync holds the background tasks, so the widget is read mid-fetch, with the button
        // hidden and the progress bar shown.
        tapSync(id);
        assertTrue(!visible(id, R.id.sync_button) && visible(id, R.id.progressBar1));

        // Releases the held tasks; the city was blanked above, so "Paris" proves that the tap
        // fetched again.
        settle();
        assertEquals("Paris", text(id, R.id.tv_city));
        assertEquals(fahrenheit(fetch(PARIS, "weather").getJSONObject("main").getDouble("temp")), text(id, R.id.current_temperature));
        assertTrue(visible(id, R.id.sync_button) && !visible(id, R.id.progressBar1));
        assertTrue(!text(id, R.id.tv_date).isEmpty() && !text(id, R.id.tv_day1).isEmpty());
    }

    @Test
    public void removingTheWidgetCancelsItsAlarms() throws Exception {
        int id = addWidget();
        // Exactly two alarms: the one-second tick and the hourly refresh.
        assertEquals(2, alarms().size());

        // Removal reaches a new provider instance as ACTION_APPWIDGET_DISABLED, so cancelling
        // cannot depend on state in the instance that set the alarms.
        removeWidget(id);

        assertEquals(0, alarms().size());
    }

    @Test
    public void offlineEachFetchShowsNotConnected() throws Exception {
        installCsv(PARIS);
        // A null active network makes ConnectionDetector report no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String notConnected = context.getString(R.string.not_connected);

        int id = addWidget();
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        fireAlarm("MyService");
        tapSync(id);
        settle();

        // Three toasts, one each for add, the hourly run and the tap, and not one request reaches
        // the server.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), server.requests);
        // The button must come back even though no fetch ran.
        assertTrue(visible(id, R.id.sync_button) && !visible(id, R.id.progressBar1));
    }

    @Test
    public void weatherIconCodesNameTheirDrawables() {
        // An icon code names drawable bg_ plus the code; an unknown code must give 0.
        assertEquals(R.drawable.bg_10n, MyService.setWeatherBG(context, "10n"));
        assertEquals(0, MyService.setWeatherBG(context, "99x"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glyphsAreDrawnInTheIconFont() {
        Bitmap small = new MyService().buildUpdate(context, "A");
        Bitmap large = new MyService().buildUpdate2(context, "A");

        assertEquals(84, small.getHeight());
        assertEquals(100, large.getHeight());
        for (Bitmap glyph : new Bitmap[]{small, large}) {
            int drawn = 0;
            for (int x = 0; x < glyph.getWidth(); x++) {
                for (int y = 0; y < glyph.getHeight(); y++) {
                    drawn += glyph.getPixel(x, y) != 0 ? 1 : 0;
                }
            }
            assertEquals(100, glyph.getWidth());
            // More than 50 pixels that are not fully transparent show that the glyph was drawn.
            assertTrue(drawn > 50);
        }
    }

    @Test
    public void withoutWeatherCsvOnlyTimeAndDateShow() throws Exception {
        // Without weather.csv nothing is fetched, not even on a tap, yet time and date still show.
        int id = addWidget();

        assertTrue(text(id, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertTrue(!text(id, R.id.tv_date).isEmpty());
        assertEquals("", text(id, R.id.tv_city));
        tapSync(id);
        settle();
        assertEquals(List.of(), server.requests);
        assertTrue(visible(id, R.id.sync_button) && !visible(id, R.id.progressBar1));
    }

    @Test
    public void aReplyWhoseCodIsNot200LeavesTheViews() throws Exception {
        // Latitude 123 is beyond 90, so the server answers both calls with status 400 and cod
        // "400", which finish reads from the error stream.
        installCsv("123\n10\n");
        int id = addWidget();

        // Both calls are still made, current weather first and then the daily forecast.
        assertEquals(List.of("/data/2.5/weather", "/data/2.5/forecast/daily"), server.requests);
        assertEquals("", text(id, R.id.tv_city));
        assertEquals("", text(id, R.id.current_temperature));
        assertEquals("", text(id, R.id.tv_day1));
        tapSync(id);
        settle();
        assertTrue(visible(id, R.id.sync_button) && !visible(id, R.id.progressBar1));
    }

    @Test
    public void zeroResultsSavesNoZone() throws Exception {
        // 89.5 is within 90, so both weather calls succeed, but it is past the time zone reply's
        // 85-degree limit, which gives ZERO_RESULTS.
        installCsv("89.5\n10\n");
        addWidget();

        fireAlarm("MyService");

        assertTrue(server.requests.contains("/maps/api/timezone/json"));
        assertNull(PreferenceHelper.getFromUserDefaults(context, "PRF_TIMEZOONE_ID"));
    }
}
