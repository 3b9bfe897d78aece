/*
 * Stand-in for the home screen (launcher) and the system that host the widget (stubs/), run under
 * Robolectric: `mvn -q test -Dtest=HomeScreen -Dweather.csv=FILE`. It puts FILE at
 * <external storage>/.data/weather.csv, starts the weather server stand-in, adds the widget, fires
 * the clock tick and the hourly alarm, taps the sync button and removes the widget, printing what
 * the widget shows after each step. The tests drive the widget through the same steps.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weather.clock.LiveClockWeather.R;
import com.weather.clock.LiveClockWeather.extra.PreferenceHelper;
import com.weather.clock.LiveClockWeather.widgetsdata.MyWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        String csv = System.getProperty("weather.csv");
        if (csv != null && new File(csv).isFile()) {
            installCsv(new String(Files.readAllBytes(new File(csv).toPath())));
        } else {
            System.out.println("no weather.csv given or found (" + csv + "): no weather is fetched");
        }
        WeatherServer server = WeatherServer.start();
        try {
            int id = addWidget();
            show("widget added", id);
            fireAlarm("AlarmManagerBroadcastReceiver");
            show("clock tick", id);
            fireAlarm("MyService");
            show("hourly refresh", id);
            tapSync(id);
            show("sync button tapped: while fetching", id);
            settle();
            show("sync button tapped: done", id);
            removeWidget(id);
            show("widget removed", id);
            System.out.println("requests served: " + server.requests);
        } finally {
            server.stop();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE));
    }

    public static void installCsv(String content) throws Exception {
        File data = new File(Environment.getExternalStorageDirectory(), ".data");
        data.mkdirs();
        Files.write(new File(data, "weather.csv").toPath(), content.getBytes());
    }

    /**
     * As the system does when a widget is dropped on the home screen: onEnabled, then onUpdate.
     * The widget is drawn afresh from each full update, as the system keeps it and shows it again
     * whenever the home screen is rebuilt.
     */
    public static int addWidget() throws Exception {
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets().createWidget(MyWidget.class, R.layout.widget_layout);
        settle();
        return id;
    }

    public static View viewOf(int id) {
        return widgets().getViewFor(id);
    }

    /**
     * Waits for the AsyncTasks queued so far to finish their background work, then runs what they
     * posted to the main thread; again for the tasks that those start.
     */
    public static void settle() throws Exception {
        tapHeld.countDown();
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fires the alarms whose intent names the class, and starts the services they ask for, as the system does. */
    public static void fireAlarm(String className) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (target(alarm).endsWith("." + className)) {
                alarms().fireAlarm(alarm);
            }
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // A new instance is created for every start and always gets startId 1, whereas the
            // system reuses a running service and calls only onStartCommand with a growing
            // startId.
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
        settle();
    }

    private static CountDownLatch tapHeld = new CountDownLatch(0);

    /**
     * A tap on the button: its click reaches the receivers, while the tasks that they start wait
     * until settle(), so that the widget can be read in between.
     */
    public static void tapSync(int id) {
        // Unlike a real tap, the serial executor is held until settle() or 30 s, so the
        // in-progress state can be read.
        CountDownLatch held = tapHeld = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        viewOf(id).findViewById(R.id.sync_button).performClick();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /** As the system does when the last widget is removed: a new instance of the provider gets the broadcast. */
    public static void removeWidget(int id) throws Exception {
        // Only ACTION_APPWIDGET_DISABLED is sent, whereas the system first sends
        // ACTION_APPWIDGET_DELETED with the id; the widget also stays known to the manager here.
        widgets().getAppWidgetProviderFor(id).getClass().getDeclaredConstructor().newInstance().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    private static String target(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    public static String text(int id, int viewId) {
        return ((TextView) viewOf(id).findViewById(viewId)).getText().toString();
    }

    /** The name of the drawable that the image view shows, or "none". */
    public static String icon(int id, int viewId) {
        int resource = ReflectionHelpers.getField(viewOf(id).findViewById(viewId), "mResource");
        return resource == 0 ? "none" : app().getResources().getResourceEntryName(resource);
    }

    public static boolean visible(int id, int viewId) {
        return viewOf(id).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private static void show(String step, int id) {
        StringBuilder days = new StringBuilder();
        int[][] slots = {{R.id.tv_day1, R.id.tv_weather1, R.id.tv_icon1}, {R.id.tv_day2, R.id.tv_weather2, R.id.tv_icon2},
                {R.id.tv_day3, R.id.tv_weather3, R.id.tv_icon3}, {R.id.tv_day4, R.id.tv_weather4, R.id.tv_icon4},
                {R.id.tv_day5, R.id.tv_weather5, R.id.tv_icon5}};
        for (int[] slot : slots) {
            days.append(String.format(" | %s %s %s", text(id, slot[0]), text(id, slot[1]), icon(id, slot[2])));
        }
        StringBuilder alarmsSet = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarmsSet.append(String.format(" %s every %d s;", target(alarm).replaceAll(".*\\.", ""), alarm.getIntervalMs() / 1000));
        }
        System.out.println("== " + step);
        System.out.println(String.format("time %s%s | %s | %s", text(id, R.id.tv_time), text(id, R.id.tv_ampm),
                text(id, R.id.tv_dayname), text(id, R.id.tv_date)));
        System.out.println(String.format("weather %s %s %s", text(id, R.id.tv_city), text(id, R.id.current_temperature),
                icon(id, R.id.tv_icon_current)));
        System.out.println("days" + days);
        System.out.println(String.format("sync button %s, progress bar %s", visible(id, R.id.sync_button) ? "shown" : "hidden",
                visible(id, R.id.progressBar1) ? "shown" : "hidden"));
        System.out.println(String.format("toast: %s | time zone: %s | alarms:%s", ShadowToast.getTextOfLatestToast(),
                PreferenceHelper.getFromUserDefaults(app(), "PRF_TIMEZOONE_ID"), alarmsSet.length() == 0 ? " none" : alarmsSet));
    }
}
