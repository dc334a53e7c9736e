/*
 * Shows the user's support case and sends new text to it, doing both through KnowledgeBase. Each
 * network call runs on ScheduledExecutor, and its result is handled on the UI thread. After a load
 * succeeds, the new-message flag is cleared and the case data is saved, so a failed load leaves
 * that flag set. A successful send clears the input and loads the case again, which brings the
 * sent message into the list. The feedback extra is read once and picks the subject of every
 * message sent from this screen.
 */
package com.draberel.antiradar.ui.main.more.omnidesk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.knowledgebase.KnowledgeBase;
import com.draberel.antiradar.logic.messages.Message;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's support case: its messages and a field to write to support. Extras: "showKeyboard"
 * opens the keyboard at once, "feedbackMessage" marks a new case as feedback on the app.
 */
public class ChatActivity extends BaseAppCompatActivity {

    public static final String SHOW_KEYBOARD_KEY = "showKeyboard";
    public static final String FEEDBACK_MESSAGE_KEY = "feedbackMessage";

    private ListView listView;
    private EditText editText;
    private View sendButton;
    /**
     * Read only in onCreate. It picks the subject line in sendClicked.
     */
    private boolean feedbackMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initActionBar();

        // Without the extra this is false, so messages go out with the ordinary chat subject.
        feedbackMessage = getIntent().getBooleanExtra(FEEDBACK_MESSAGE_KEY, false);

        listView = findViewById(R.id.chat_list);
        editText = findViewById(R.id.chat_input);
        sendButton = findViewById(R.id.chat_send);
        sendButton.setOnClickListener(v -> sendClicked());
        findViewById(R.id.chat_knowledge_base).setOnClickListener(v ->
                startActivity(new Intent(this, KnowledgeBaseActivity.class)));

        if (getIntent().getBooleanExtra(SHOW_KEYBOARD_KEY, false)) {
            // Focusing the field and setting ALWAYS_VISIBLE makes the soft keyboard open together
            // with the screen.
            editText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        loadCase();
    }

    private void loadCase() {
        KnowledgeBase knowledgeBase = AntiRadarSystem.getKnowledgeBase();
        // requestCaseMessages is called off the main thread. Its null result is treated as a
        // failed load.
        ScheduledExecutor.submit(() -> {
            List<Message> messages = knowledgeBase.requestCaseMessages();
            runOnUiThread(() -> {
                if (messages == null) {
                    Toast.makeText(this, R.string.chat_load_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                showMessages(messages);
                // Runs only after the messages are shown, so the new-message flag is cleared only
                // when the user has actually seen the case, and that state is then saved.
                knowledgeBase.setNewMessageArrived(false);
                knowledgeBase.saveCaseData(this);
            });
        });
    }

    private void showMessages(List<Message> messages) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Message message : messages) {
            Map<String, String> row = new HashMap<>();
            row.put("author", message.getAuthor().getName());
            row.put("text", message.getText());
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"author", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // Puts the last row, the newest in the server's order, into view.
        listView.setSelection(rows.size() - 1);
    }

    private void sendClicked() {
        String text = editText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        sendButton.setEnabled(false);
        // For example, opened with feedbackMessage set to true, every message gets
        // chat_feedback_subject; otherwise it gets chat_subject.
        String subject = getString(feedbackMessage ? R.string.chat_feedback_subject : R.string.chat_subject);
        KnowledgeBase knowledgeBase = AntiRadarSystem.getKnowledgeBase();
        ScheduledExecutor.submit(() -> {
            // The boolean from sendMessage alone decides between clearing the input and showing
            // the error toast.
            boolean sent = knowledgeBase.sendMessage(text, subject);
            runOnUiThread(() -> {
                sendButton.setEnabled(true);
                if (sent) {
                    editText.setText("");
                    // Reloads the case so the list includes the message just sent, and this also
                    // clears the new-message flag.
                    loadCase();
                } else {
                    Toast.makeText(this, R.string.chat_send_failed, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
