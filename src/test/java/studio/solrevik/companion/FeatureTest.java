/*
 * Robolectric tests for each FeatureActivity screen, opened through a dashboard button by
 * StandIn.feature. They also cover sign-in errors, a lost session, sign-out and the client's
 * channel chat. Results are read from the content rows and from StandIn.state, with StandIn.await
 * used wherever a server call finishes on the worker thread.
 */
package studio.solrevik.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static studio.solrevik.companion.StandIn.text;

import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    private FeatureActivity screen;

    @Before
    public void up() throws Exception {
        StandIn.up();
    }

    private ViewGroup content() {
        return screen.findViewById(R.id.feature_content);
    }

    private void open(int button) throws Exception {
        screen = StandIn.feature(button);
    }

    /**
     * In each content row, child 0 is the text and child 1 the action button, as row builds them.
     */
    private void tapRowButton(int row) {
        ((ViewGroup) content().getChildAt(row)).getChildAt(1).performClick();
    }

    @Test
    public void appsListsThePortalAppsAndWakesASleepingGroup() throws Exception {
        open(R.id.action_portal);
        assertEquals("ada", text(screen, R.id.feature_account));
        assertEquals("Media library\nhttps://portal.example/apps/media/", text(content(), 0));
        assertEquals("Notes\nSleeping · tap Wake first", text(content(), 1));
        // Waking the sleeping group reloads the list, so row 1 then shows the app's URL and the
        // server state records the group as awake.
        tapRowButton(1);
        StandIn.await(() -> text(content(), 1).equals("Notes\nhttps://portal.example/apps/notes/"));
        assertFalse(StandIn.state().getJSONObject("sleepGroups").getJSONObject("office").getBoolean("sleeping"));
    }

    @Test
    public void requestsSearchesAndRequestsATitle() throws Exception {
        open(R.id.action_requests);
        assertEquals("Arrival\nmovie · available · ada", text(content(), 0));
        ViewGroup controls = screen.findViewById(R.id.feature_controls);
        ((EditText) controls.getChildAt(1)).setText("moon");
        controls.getChildAt(2).performClick();
        StandIn.await(() -> text(content(), 0).startsWith("Moon (2009)"));
        assertEquals("Moonrise Kingdom (2012)\nmovie", text(content(), 1));
        // Requesting the first result adds it to the history, which is drawn after the two search
        // rows, and marks the result as already requested.
        tapRowButton(0);
        StandIn.await(() -> text(content(), 2).equals("Moon\nmovie · pending · ada"));
        assertEquals("Moon (2009)\nAlready requested", text(content(), 0));
        assertEquals(2, StandIn.state().getJSONArray("requests").length());
    }

    @Test
    public void transfersShowSpeedsAndPauseATorrent() throws Exception {
        open(R.id.action_transfers);
        assertEquals("Transfer speed\n↓ 3.0 MB/s   ↑ 384 KB/s", text(content(), 0));
        assertEquals("debian-12.7.0-amd64-netinst.iso\n42% · downloading", text(content(), 1));
        // Pausing reloads the screen: the torrent's state now ends in pausedDL, its button offers
        // Resume, and the download speed reads zero.
        tapRowButton(1);
        StandIn.await(() -> text(content(), 1).endsWith("pausedDL"));
        assertEquals("Resume", text((ViewGroup) content().getChildAt(1), 1));
        assertEquals("Transfer speed\n↓ 0 B/s   ↑ 128 KB/s", text(content(), 0));
    }

    @Test
    public void controlCenterShowsStatusAndAlerts() throws Exception {
        open(R.id.action_control);
        assertEquals("WARN\n4 of 5 containers running · 1 downloading", text(content(), 0));
        assertEquals("Scrub overdue\nThe last data scrub ran 45 days ago.", text(content(), 1));
        // Row 3 is an alert with no detail, so only its label appears.
        assertEquals("Docker storage 86% full", text(content(), 3));
    }

    @Test
    public void signInShowsEachErrorInTheScreen() throws Exception {
        screen = StandIn.open(StandIn.dashboard(), R.id.action_control, FeatureActivity.class);
        // An empty password is rejected on the device, so the message is there without waiting.
        StandIn.signIn(screen, "ada", "");
        assertEquals("Enter your username and password.", text(screen, R.id.login_status));
        StandIn.signIn(screen, "ada", "wrong");
        StandIn.await(() -> text(screen, R.id.login_status).equals("Incorrect username or password."));
        // An account that must change its password is refused with the server's message, and none
        // of the attempts leaves a stored session.
        StandIn.signIn(screen, "grace", "temporary");
        StandIn.await(() -> text(screen, R.id.login_status)
            .equals("Change your password in the web portal before using Aster."));
        assertFalse(new SecureSessionStore(screen).hasSession());
    }

    @Test
    public void aRevokedSessionReturnsToSignIn() throws Exception {
        open(R.id.action_control);
        JSONObject state = StandIn.state();
        // Removing all sessions and refresh tokens on the server makes the next refresh raise an
        // auth error and show sign-in.
        StandIn.state(state.put("sessions", new JSONObject()).put("refreshTokens", new JSONObject()));
        screen.findViewById(R.id.feature_refresh).performClick();
        StandIn.await(() -> screen.findViewById(R.id.login_status) != null);
        assertEquals(screen.getString(R.string.feature_signed_out), text(screen, R.id.login_status));
    }

    @Test
    public void signOutRevokesTheSessionAndReturnsToSignIn() throws Exception {
        open(R.id.action_transfers);
        // Signing in created one refresh token; signing out removes it and clears the stored
        // cookie.
        assertEquals(1, StandIn.state().getJSONObject("refreshTokens").length());
        screen.findViewById(R.id.feature_sign_out).performClick();
        StandIn.await(() -> screen.findViewById(R.id.login_button) != null);
        assertEquals(0, StandIn.state().getJSONObject("refreshTokens").length());
        assertTrue(new SecureSessionStore(screen).cookieValue().isEmpty());
    }

    @Test
    public void theClientsChannelChatWritesAndReadsEachChannel() throws Exception {
        CompanionApiClient client = new CompanionApiClient(RuntimeEnvironment.getApplication());
        client.login("ada", "lovelace-1815");
        client.sendChat("ops", "Parity check tonight");
        // A null channel addresses the general chat, which already holds one message before this
        // reply.
        client.sendChat(null, "Thanks, Grace.");
        JSONArray ops = client.chatHistory("ops").getJSONArray("messages");
        assertEquals(1, ops.length());
        assertEquals("Parity check tonight", ops.getJSONObject(0).getString("content"));
        JSONArray chat = client.chatHistory(null).getJSONArray("messages");
        assertEquals("Backups ran fine last night.", chat.getJSONObject(0).getString("content"));
        assertEquals("ada", chat.getJSONObject(1).getString("author"));
        assertEquals("Thanks, Grace.", chat.getJSONObject(1).getString("content"));
    }
}
