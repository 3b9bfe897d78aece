/*
 * Stand-in for the system's widget service (stubs/): Robolectric's AppWidgetManager shadow keeps
 * updates by widget id only; this applies an update by provider to each widget of that provider, as
 * the system does. robolectric.properties installs it for every test.
 */
package launcher;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class LauncherAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
