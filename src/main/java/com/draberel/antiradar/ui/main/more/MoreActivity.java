/*
 * Shows a list of eight entries built in code and opens the chosen screen, starts the chosen
 * action, or composes a feedback email. Clicks are dispatched by position, so the order of the
 * items array and the switch cases must stay aligned. The demo ride entry loads the track
 * collection, lists the track titles in a dialog, starts demo mode with the chosen track and
 * closes this list.
 */
package com.draberel.antiradar.ui.main.more;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.FeedbackEmail;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrackCollection;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.draberel.antiradar.ui.main.more.account.main.AccountActivity;
import com.draberel.antiradar.ui.main.more.messages.MessagesActivity;
import com.draberel.antiradar.ui.main.more.omnidesk.ChatActivity;
import com.draberel.antiradar.ui.main.more.omnidesk.KnowledgeBaseActivity;
import com.draberel.antiradar.ui.main.more.settings.SettingsActivity;

import java.util.ArrayList;

/**
 * The "more" list of the main screens: the screens that have no other entry.
 */
public class MoreActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // Entry i here is handled by case i in the click listener. Inserting or reordering an
        // entry means changing both places.
        String[] items = {getString(R.string.more_account), getString(R.string.more_developer_messages),
                getString(R.string.more_support_chat), getString(R.string.more_knowledge_base),
                getString(R.string.more_demo_ride), getString(R.string.more_my_dangers),
                getString(R.string.more_settings), getString(R.string.more_feedback)};
        // The list is built in code and becomes the whole content view, with no layout file.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0: startActivity(new Intent(this, AccountActivity.class)); break;
                case 1: startActivity(new Intent(this, MessagesActivity.class)); break;
                case 2: startActivity(new Intent(this, ChatActivity.class)); break;
                case 3: startActivity(new Intent(this, KnowledgeBaseActivity.class)); break;
                case 4: showDemoRides(); break;
                case 5: startActivity(new Intent(this, MyDangersActivity.class)); break;
                case 6: startActivity(new Intent(this, SettingsActivity.class)); break;
                case 7: FeedbackEmail.createEmail(this, getString(R.string.feedback_subject), true); break;
            }
        });
        setContentView(list);
    }

    private void showDemoRides() {
        // The tracks are loaded again each time the demo ride entry is chosen.
        DemonstrationTrackCollection collection = new DemonstrationTrackCollection(this);
        collection.load();
        ArrayList<DemonstrationTrack> tracks = collection.getTracks();
        // The titles keep the collection order, so the dialog index picks the track at that same
        // index.
        String[] titles = new String[tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tracks.get(i).getTitle();
        }
        new AlertDialog.Builder(this).setItems(titles, (dialog, which) -> {
            // Demo mode starts with the chosen track, and finish then closes this list.
            AntiRadarSystem.getInstance().startDemoMode(tracks.get(which));
            finish();
        }).show();
    }
}
