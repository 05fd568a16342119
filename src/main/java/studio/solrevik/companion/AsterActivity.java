/*
 * Runs the assistant chat screen. Without a stored session it shows the shared sign-in screen
 * first; otherwise it builds the chat, loads the connection line and system summary, and sends
 * each prompt to the server. Every server call goes through one single-thread executor, so calls
 * run one at a time in the order they were queued, and results come back through runOnUiThread
 * before any view is touched. A prompt adds the user's bubble and a temporary thinking bubble,
 * which the reply or the error then replaces. An AuthException from any call swaps in the sign-in
 * screen, whose success callback rebuilds the chat.
 */
package studio.solrevik.companion;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The assistant chat: Aster answers prompts from the server's side. */
public final class AsterActivity extends AppCompatActivity {
    /**
     * One worker thread keeps replies in prompt order, because a second prompt's call waits until
     * the first has returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CompanionApiClient client;
    private LinearLayout conversation;
    private ScrollView scroll;
    private EditText prompt;
    private TextView connection;
    private TextView summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new CompanionApiClient(this);
        // Only the presence of a stored session is checked here; a session the server rejects is
        // found on the first failing call and handled in failed.
        if (client.sessionStore().hasSession()) showChat();
        else signIn(null);
    }

    private void signIn(String message) {
        FeatureActivity.showSignIn(this, client, executor, message, this::showChat);
    }

    private void showChat() {
        setContentView(R.layout.activity_aster);
        conversation = findViewById(R.id.aster_conversation);
        scroll = findViewById(R.id.aster_conversation_scroll);
        prompt = findViewById(R.id.aster_prompt);
        connection = findViewById(R.id.aster_connection);
        summary = findViewById(R.id.aster_system_summary);
        findViewById(R.id.aster_send).setOnClickListener(view -> {
            String text = prompt.getText().toString().trim();
            // Blank or whitespace-only input is dropped without clearing the field or sending
            // anything.
            if (text.isEmpty()) return;
            prompt.setText("");
            send(text);
        });
        findViewById(R.id.aster_quick_server).setOnClickListener(view -> send("How is my server doing?"));
        findViewById(R.id.aster_quick_downloads).setOnClickListener(view -> send("What is downloading right now?"));
        findViewById(R.id.aster_quick_reminders).setOnClickListener(view -> send("What are my reminders?"));
        // The server copy is cleared first, and the bubbles are removed only if that call
        // succeeds.
        findViewById(R.id.aster_new_chat).setOnClickListener(view -> executor.execute(() -> {
            try {
                client.clearAsterConversation();
                runOnUiThread(conversation::removeAllViews);
            } catch (Exception error) {
                failed(error, null);
            }
        }));
        // Status and pulse are fetched one after the other; if either throws, neither line is
        // updated.
        executor.execute(() -> {
            try {
                JSONObject status = client.asterStatus();
                JSONObject pulse = client.asterPulse();
                runOnUiThread(() -> {
                    // Online true with message "Aster is ready" reads "Online · Aster is ready"; a
                    // missing flag counts as offline.
                    connection.setText((status.optBoolean("online", false) ? "Online · " : "Offline · ")
                        + status.optString("message", ""));
                    summary.setText(pulse.optString("summary", ""));
                });
            } catch (Exception error) {
                failed(error, null);
            }
        });
    }

    private void send(String text) {
        bubble(text, true);
        // The thinking bubble is returned and kept so that the reply or error handler can remove
        // that exact view.
        TextView thinking = bubble("Aster is thinking…", false);
        thinking.setBackgroundResource(R.drawable.aster_thinking_background);
        executor.execute(() -> {
            try {
                JSONObject reply = client.sendAsterPrompt(text);
                runOnUiThread(() -> {
                    conversation.removeView(thinking);
                    // A response without a reply field shows the fallback sentence.
                    bubble(reply.optString("reply", "Aster had nothing to say."), false);
                });
            } catch (Exception error) {
                failed(error, thinking);
            }
        });
    }

    /** Sign-in again for an expired session; any other error is told in the conversation. */
    private void failed(Exception error, View thinking) {
        // Callers run on the executor thread, so all view work is posted to the main thread.
        runOnUiThread(() -> {
            // An expired session replaces the chat with sign-in; after login, showChat inflates a
            // fresh, empty conversation.
            if (error instanceof CompanionApiClient.AuthException) {
                signIn(getString(R.string.feature_signed_out));
                return;
            }
            // thinking is null for the status load and for a new chat, where no placeholder
            // exists.
            if (thinking != null) conversation.removeView(thinking);
            bubble(MainActivity.message(error, "Aster did not answer."), false)
                .setTextColor(getColor(R.color.itsz_critical));
        });
    }

    private TextView bubble(String text, boolean user) {
        TextView view = new TextView(this);
        view.setText(text);
        // Ten density-independent pixels: at density 2.0 the padding is 20 px, the corner radius
        // 28 px and the top margin 10 px.
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding * 1.4f);
        background.setColor(getColor(user ? R.color.aster_user_bubble : R.color.aster_assistant_bubble));
        if (user) background.setStroke(2, getColor(R.color.aster_user_border));
        view.setBackground(background);
        view.setTextColor(getColor(user ? R.color.aster_user_label : R.color.itsz_text));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding / 2;
        params.gravity = user ? Gravity.END : Gravity.START;
        view.setLayoutParams(params);
        conversation.addView(view);
        // Scrolling is posted so that it runs after the new bubble has been laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        return view;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and discards any tasks still queued.
        executor.shutdownNow();
        super.onDestroy();
    }
}
