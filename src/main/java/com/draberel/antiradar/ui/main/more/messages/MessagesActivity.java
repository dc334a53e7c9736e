/*
 * Fetches the message list from MessagesSystem when the screen opens and again after each
 * successful send. The callbacks move their UI work onto the main thread, and a failed load keeps
 * whatever list is already shown. Rows show author and text in list order, and the list is
 * scrolled to the last one. While a send is in progress the button stays disabled, so one text
 * can't go out twice.
 */
package com.draberel.antiradar.ui.main.more.messages;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.messages.Message;
import com.draberel.antiradar.logic.messages.MessageBuilder;
import com.draberel.antiradar.logic.messages.MessagesSystem;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The developers' messages to this user, and the user's answers.
 */
public class MessagesActivity extends BaseAppCompatActivity {

    private ListView listView;
    private EditText editText;
    private View sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        initActionBar();

        listView = findViewById(R.id.messages_list);
        editText = findViewById(R.id.messages_input);
        sendButton = findViewById(R.id.messages_send);
        sendButton.setOnClickListener(v -> sendClicked());

        loadMessages();
    }

    private void loadMessages() {
        // The callback may run off the main thread, so its work is posted to the UI thread. A null
        // list means the load failed, so a toast is shown and the current list is left as it was.
        AntiRadarSystem.getMessagesSystem().loadMessages((messages, e) -> runOnUiThread(() -> {
            if (messages != null) {
                showMessages(messages);
            } else {
                Toast.makeText(this, R.string.messages_load_failed, Toast.LENGTH_LONG).show();
            }
        }));
    }

    private void showMessages(List<Message> messages) {
        // Each row maps "author" and "text" to text1 and text2 of the two-line layout, keeping the
        // server's order.
        List<Map<String, String>> rows = new ArrayList<>();
        for (Message message : messages) {
            Map<String, String> row = new HashMap<>();
            row.put("author", message.getAuthor().getName());
            row.put("text", message.getText());
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"author", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setSelection(rows.size() - 1);
    }

    private void sendClicked() {
        // Trimmed, so input that is empty or only spaces sends nothing.
        String text = editText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // Turned back on in both outcomes, but only when the callback arrives.
        sendButton.setEnabled(false);
        MessagesSystem messagesSystem = AntiRadarSystem.getMessagesSystem();
        messagesSystem.sendMessage(MessageBuilder.newMessage(text), e -> runOnUiThread(() -> {
            sendButton.setEnabled(true);
            if (e == null) {
                // The field is cleared only on success, so failed text stays in place to retry.
                // The reload then shows the sent message.
                editText.setText("");
                loadMessages();
            } else {
                Toast.makeText(this, R.string.messages_send_failed, Toast.LENGTH_LONG).show();
            }
        }));
    }
}
