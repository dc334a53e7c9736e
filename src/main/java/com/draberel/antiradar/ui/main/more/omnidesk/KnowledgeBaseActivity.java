/*
 * Lists article titles from KnowledgeBase and opens a dialog with the title and content of a
 * tapped article. If the articles are already loaded they are shown at once. Otherwise load runs
 * on ScheduledExecutor and the result is checked on the UI thread. Still having no articles after
 * loading counts as failure and shows a toast.
 */
package com.draberel.antiradar.ui.main.more.omnidesk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.knowledgebase.KnowledgeBase;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The knowledge base articles; a tap shows the article.
 */
public class KnowledgeBaseActivity extends BaseAppCompatActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_base);
        initActionBar();
        AntiRadarSystem.setStatusBarColor(this);

        listView = findViewById(R.id.knowledge_base_list);

        KnowledgeBase knowledgeBase = AntiRadarSystem.getKnowledgeBase();
        // A non-null list means the articles were loaded before, so no new load is started.
        if (knowledgeBase.getArticles() != null) {
            showArticles(knowledgeBase.getArticles());
        } else {
            ScheduledExecutor.submit(() -> {
                knowledgeBase.load();
                runOnUiThread(() -> {
                    // Checked again after load, because a failed load leaves the articles null.
                    if (knowledgeBase.getArticles() != null) {
                        showArticles(knowledgeBase.getArticles());
                    } else {
                        Toast.makeText(this, R.string.knowledge_base_load_failed, Toast.LENGTH_LONG).show();
                    }
                });
            });
        }
    }

    private void showArticles(List<KnowledgeBase.Article> articles) {
        List<String> titles = new ArrayList<>();
        for (KnowledgeBase.Article article : articles) {
            titles.add(article.getTitle());
        }
        // Titles are added in the same order as the articles, so a list position is also an index
        // into articles.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The listener keeps this articles list, so a tap on position 2 shows articles.get(2).
        listView.setOnItemClickListener((parent, view, position, id) -> new AlertDialog.Builder(this)
                .setTitle(articles.get(position).getTitle())
                .setMessage(articles.get(position).getContent())
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
