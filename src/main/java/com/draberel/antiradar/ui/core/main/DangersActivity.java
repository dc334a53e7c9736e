/*
 * Abstract list screen for Danger items, filled by subclasses through setDangerList. The first
 * call hides the loading spinner and creates the DangersAdapter; later calls replace the adapter's
 * list. A tap selects the item, posting "MyDangerDidSelect" with it and closing the screen; a long
 * press opens a two-item menu to select or delete. Deleting asks for confirmation, deletes in the
 * background, then on the UI thread shows the error or removes the item from the adapter. The
 * adapter-touching methods do nothing until the first setDangerList call.
 */
package com.draberel.antiradar.ui.core.main;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.draberel.antiradar.ui.main.more.DangersAdapter;

import java.util.List;

public abstract class DangersActivity extends BaseAppCompatActivity {

    private ProgressBar progressBarDangersLoading;
    private ListView listView;
    private DangersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dangers);
        initActionBar();
        initUI();
    }

    /**
     * A null list is ignored and leaves the spinner visible.
     */
    public void setDangerList(List<Danger> list) {
        if (list == null) {
            return;
        }
        progressBarDangersLoading.setVisibility(View.GONE);

        // The adapter is created once and reused, so later lists replace its contents instead of
        // swapping adapters.
        if (adapter == null) {
            adapter = new DangersAdapter(this, list);
            listView.setAdapter(adapter);
        } else {
            adapter.setDangerList(list);
        }
    }

    /**
     * Null until the first non-null list has been set.
     */
    public List<Danger> getDangerList() {
        if (adapter == null) {
            return null;
        }
        return adapter.getDangerList();
    }

    public void deleteDanger(Danger danger)
    {
        // The item leaves the list only after the background delete reports no error; the result
        // is moved to the UI thread before it touches dialogs or the adapter.
        Dialogs.showConfirmDialog(this, getString(R.string.DeleteWarning), (dialog, which) -> danger.deleteInBackground(e -> runOnUiThread(() -> {
            if (e != null) {
                Dialogs.showErrorDialog(this, e.getLocalizedMessage());
            } else {
                deleteDangerFromList(danger);
            }
        })), null);
    }

    public void didSelectDanger(Danger danger) {
        NotificationCenter.getInstance().postNotification("MyDangerDidSelect", danger);

        finish();
    }

    public void didTapMenuForDanger(final Danger danger) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        // Indexes follow the DangerDidSelectFromListMenu array order: 0 selects, 1 deletes, and
        // any other index does nothing.
        builder.setItems(R.array.DangerDidSelectFromListMenu, (dialog, which) -> {
            switch (which) {
                case 0:
                    didSelectDanger(danger);
                    break;
                case 1:
                    deleteDanger(danger);
                    break;
            }
        });
        builder.show();
    }

    /**
     * For in-place changes to items already in the list; list replacement goes through
     * setDangerList.
     */
    public void updateTable() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void deleteDangerFromList(Danger danger) {
        if (adapter != null) {
            adapter.deleteDanger(danger);
        }
    }

    protected void deleteAllDangersFromList() {
        if (adapter != null) {
            adapter.deleteAllDangers();
        }
    }

    /**
     * Must run after setContentView in onCreate, because it looks up views in the inflated layout.
     */
    private void initUI() {
        progressBarDangersLoading = (ProgressBar)findViewById(R.id.progressBarDangersLoading);
        listView = (ListView)findViewById(R.id.listViewDangers);
        listView.setOnItemClickListener((adapterView, view, position, rowId) -> itemClicked(position));
        listView.setOnItemLongClickListener((adapterView, view, position, rowId) -> {
            itemLongClicked(position);
            // Returning true consumes the long press so it does not also fire the normal click.
            return true;
        });
    }

    private void itemClicked(int position) {
        // The list position maps directly to the adapter's item at that index.
        Danger danger = (Danger)adapter.getItem(position);

        didSelectDanger(danger);
    }

    private void itemLongClicked(int position) {
        Danger danger = (Danger)adapter.getItem(position);

        didTapMenuForDanger(danger);
    }
}
