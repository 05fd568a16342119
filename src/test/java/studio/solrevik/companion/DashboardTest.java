/*
 * Robolectric tests for the MainActivity dashboard. They cover live values computed from the
 * server state, a refresh after that state changes, the offline and cached modes, and the one-time
 * notification prompt. StandIn.up runs both before and after each test, so every test starts from
 * the same state.
 */
package studio.solrevik.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private MainActivity activity;

    @Before
    public void up() throws Exception {
        StandIn.up();
    }

    @After
    public void restore() throws Exception {
        // Resetting after each test as well keeps a StandIn.down or an edited state from reaching
        // the next test.
        StandIn.up();
    }

    private MainActivity launch() throws Exception {
        activity = StandIn.dashboard();
        // The first load is asynchronous; it has finished once the status line stops starting with
        // Refreshing.
        StandIn.await(() -> !text(R.id.status_meta).startsWith("Refreshing"));
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String alertTitle(int index) {
        // An alert card's first child is its title view.
        LinearLayout card = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.alerts_container)).getChildAt(index);
        return ((TextView) card.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsLiveStatusComputedFromTheServerAndRefreshesIt() throws Exception {
        launch();
        assertEquals("WARN", text(R.id.status_badge));
        assertEquals("4 of 5 containers running · 1 downloading", text(R.id.status_summary));
        assertTrue(text(R.id.status_meta).startsWith("Live from your server · "));
        assertEquals("4/5", text(R.id.value_containers));
        assertEquals("86% used", text(R.id.value_docker_storage));
        assertEquals("1 active", text(R.id.value_downloads));
        assertEquals("↓ 3.0 MB/s\n↑ 384 KB/s", text(R.id.value_speed));
        assertEquals("Update ready", text(R.id.value_app));
        assertEquals("App update available", alertTitle(0));
        assertEquals("Scrub overdue", alertTitle(1));

        JSONObject state = StandIn.state();
        // Starting the third container and marking parity invalid should, after a refresh, turn
        // 4/5 into 5/5 and the badge into CRITICAL.
        state.getJSONArray("containers").getJSONObject(2).put("state", "running").put("healthy", true);
        state.getJSONObject("array").put("parityValid", false);
        StandIn.state(state);
        activity.findViewById(R.id.action_refresh).performClick();
        StandIn.await(() -> text(R.id.value_containers).equals("5/5"));
        assertEquals("CRITICAL", text(R.id.status_badge));
        assertEquals("Unprotected", text(R.id.value_array));
    }

    @Test
    public void showsOfflineWithoutASnapshot() throws Exception {
        // The server is down before the first load, so there is no snapshot to fall back on.
        StandIn.down();
        launch();
        assertEquals("OFFLINE", text(R.id.status_badge));
        assertEquals("Server snapshot unavailable", text(R.id.status_summary));
        assertEquals("All clear", alertTitle(0));
        // The sleep and the final await give any late callback time to run before the test checks
        // that no toast appeared.
        Thread.sleep(500);
        StandIn.await(() -> true);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheLastSnapshotWhenTheServerGoesDown() throws Exception {
        launch();
        // Going down after a good load makes the refresh fall back to the last snapshot, badged
        // CACHED, with a toast.
        StandIn.down();
        activity.findViewById(R.id.action_refresh).performClick();
        StandIn.await(() -> text(R.id.status_badge).equals("CACHED"));
        assertEquals("Offline · showing the last successful server snapshot", text(R.id.status_meta));
        assertEquals("4/5", text(R.id.value_containers));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Portal status unavailable"));
    }

    @Test
    public void theFirstLaunchAsksOnceForNotifications() throws Exception {
        // Up to date, so the silent start-up check opens no dialog of its own.
        Files.delete(StandIn.UPDATES.resolve("aster-3482417.apk"));
        // The first dashboard asks for notifications, and accepting the prompt requests
        // POST_NOTIFICATIONS.
        MainActivity first = StandIn.dashboard();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable ITSZ alerts?", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> shadowOf(first).getLastRequestedPermission() != null);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(first).getLastRequestedPermission().requestedPermissions);

        // After the dialog record is reset, a second dashboard opens no prompt, so the question is
        // asked only once.
        ShadowAlertDialog.reset();
        StandIn.dashboard();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
