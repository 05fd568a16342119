/*
 * Robolectric tests for the assistant chat, opened from the dashboard's chat action and signed in
 * through the shared sign-in screen. Each test drives the chat through its views and waits with
 * StandIn.await, because replies arrive from the worker thread; server-side effects are read back
 * from StandIn.state.
 */
package studio.solrevik.companion;

import static org.junit.Assert.assertEquals;
import static studio.solrevik.companion.StandIn.text;

import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsterTest {
    private AsterActivity screen;

    @Before
    public void up() throws Exception {
        StandIn.up();
        screen = StandIn.open(StandIn.dashboard(), R.id.action_chat, AsterActivity.class);
        StandIn.signIn(screen, "ada", "lovelace-1815");
        // Setup waits for a non-empty summary, which appears only after both the status and pulse
        // calls have returned.
        StandIn.await(() -> screen.findViewById(R.id.aster_system_summary) != null
            && !text(screen, R.id.aster_system_summary).isEmpty());
    }

    private ViewGroup conversation() {
        return screen.findViewById(R.id.aster_conversation);
    }

    private void ask(String prompt) {
        ((EditText) screen.findViewById(R.id.aster_prompt)).setText(prompt);
        screen.findViewById(R.id.aster_send).performClick();
    }

    @Test
    public void answersPromptsInOrderAndStartsANewChat() throws Exception {
        assertEquals("Online · Aster is ready", text(screen, R.id.aster_connection));
        assertEquals("4 of 5 containers running · 1 downloading", text(screen, R.id.aster_system_summary));
        // A whitespace-only prompt is trimmed to nothing and adds no bubble.
        ask("   ");
        assertEquals(0, conversation().getChildCount());
        ask("What is downloading?");
        // Checked right after the tap, before the worker's reply replaces the thinking bubble at
        // index 1.
        assertEquals("Aster is thinking…", text(conversation(), 1));
        StandIn.await(() -> text(conversation(), 1).startsWith("Downloading: debian"));
        ask("Any reminders?");
        // Each exchange puts the prompt at an even index and its reply at the next odd one,
        // because each prompt waits for the previous reply.
        StandIn.await(() -> text(conversation(), 3).startsWith("Your reminders: Replace the parity"));
        screen.findViewById(R.id.aster_quick_server).performClick();
        StandIn.await(() -> text(conversation(), 5).startsWith("Your server is WARN"));
        assertEquals("What is downloading?", text(conversation(), 0));
        assertEquals("How is my server doing?", text(conversation(), 4));
        // Three prompts and three replies make six stored entries.
        assertEquals(6, StandIn.state().getJSONObject("aster").getJSONArray("conversation").length());

        screen.findViewById(R.id.aster_new_chat).performClick();
        StandIn.await(() -> conversation().getChildCount() == 0);
        assertEquals(0, StandIn.state().getJSONObject("aster").getJSONArray("conversation").length());
    }

    @Test
    public void showsTheServersErrorInTheConversation() throws Exception {
        // With the assistant marked offline, the server's error text replaces the thinking bubble,
        // leaving two children.
        StandIn.state(StandIn.state().put("aster", StandIn.state().getJSONObject("aster").put("online", false)));
        ask("Hello?");
        StandIn.await(() -> text(conversation(), 1).equals("Aster is offline."));
        assertEquals(2, conversation().getChildCount());
    }

    @Test
    public void anExpiredSessionSignsInAgainAndComesBack() throws Exception {
        // Emptying the sessions and refresh tokens makes the next call fail authentication.
        StandIn.state(StandIn.state().put("sessions", new JSONObject()).put("refreshTokens", new JSONObject()));
        ask("Hello?");
        StandIn.await(() -> screen.findViewById(R.id.login_status) != null);
        assertEquals(screen.getString(R.string.feature_signed_out), text(screen, R.id.login_status));
        StandIn.signIn(screen, "ada", "lovelace-1815");
        StandIn.await(() -> screen.findViewById(R.id.aster_prompt) != null);
    }
}
