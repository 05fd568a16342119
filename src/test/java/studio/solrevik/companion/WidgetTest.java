package studio.solrevik.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The id that createWidget returns; view() looks the widget up by it.
     */
    private int widget;

    @Before
    public void up() throws Exception {
        StandIn.up();
    }

    private View view() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
    }

    private String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    /** Adds the widget to the home screen and waits for its first refresh to end. */
    private void add() throws Exception {
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
            ItszPortalWidgetProvider.class, R.layout.widget_itsz_portal);
        // The badge reads CHECK until the first refresh has ended.
        settle(() -> !text(R.id.widget_badge).equals("CHECK"));
    }

    private void refresh(String badge) throws Exception {
        view().findViewById(R.id.widget_refresh).performClick();
        settle(() -> text(R.id.widget_badge).equals(badge));
    }

    /**
     * Waits for the condition, then for the provider's worker to go idle: here the host applies
     * its views on that thread, so the update is whole only once the worker's task has ended.
     */
    private static void settle(BooleanSupplier condition) throws Exception {
        StandIn.await(condition);
        Field worker = ItszPortalWidgetProvider.class.getDeclaredField("EXECUTOR");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> { }).get();
    }

    @Test
    public void showsTheServersStatusAndRefreshes() throws Exception {
        add();
        assertEquals("WARN", text(R.id.widget_badge));
        // These figures come from stubs/portal-state.json, which StandIn.up copies fresh before
        // each test.
        assertEquals("4 of 5 containers running · 1 downloading", text(R.id.widget_status));
        assertEquals("4/5", text(R.id.widget_container_value));
        assertEquals("1/3", text(R.id.widget_qbit_value));
        assertEquals("D 3.00M U 384K", text(R.id.widget_speed_value));
        assertEquals("Behind", text(R.id.widget_app_value));
        assertEquals("App update available  |  Scrub overdue  |  1 container(s) need attention",
            text(R.id.widget_alerts));
        JSONObject state = StandIn.state().put("alerts", new JSONArray()).put("containers", new JSONArray());
        state.getJSONObject("storage").getJSONObject("docker").put("usedGb", 100);
        StandIn.state(state);
        refresh("UPDATE");
        assertEquals("--", text(R.id.widget_container_value));
    }

    @Test
    public void showsStaleFiguresThenOfflineWhenTheServerIsDown() throws Exception {
        add();
        // With the server stopped, the refresh fails and the widget keeps the last good figures
        // under a STALE badge.
        StandIn.down();
        refresh("STALE");
        assertEquals("Refresh failed; showing last good status", text(R.id.widget_status));
        assertEquals("4/5", text(R.id.widget_container_value));

        // Clearing the widget's saved status removes the last good figures, so the next failure
        // has nothing to show and reads OFFLINE.
        app.getSharedPreferences("itsz_widget_status", 0).edit().clear().commit();
        refresh("OFFLINE");
        assertEquals("--", text(R.id.widget_container_value));
    }

    @Test
    public void buttonsOpenTheMatchingScreens() throws Exception {
        add();
        Intent requests = route(R.id.widget_open_requests);
        assertEquals(FeatureActivity.class.getName(), requests.getComponent().getClassName());
        assertEquals("requests", requests.getStringExtra(FeatureActivity.EXTRA_FEATURE));
        assertEquals(AsterActivity.class.getName(), route(R.id.widget_open_chat).getComponent().getClassName());
        // The widget root opens a dashboard that starts nothing further.
        assertNull(route(R.id.widget_root));
        Intent update = route(R.id.widget_open_update);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The update button leads to a VIEW intent for the portal's companion tab instead of one
        // of the app's activities.
        assertEquals("https://portal.example/#tab-companion", update.getDataString());
    }

    /** Taps a widget button and returns what the dashboard it opens starts next. */
    private Intent route(int button) {
        view().findViewById(button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Every widget button opens MainActivity first, and MainActivity passes the tap on to its
        // target.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Building the activity from the widget's intent runs the routing, and the next line reads
        // its result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }
}
