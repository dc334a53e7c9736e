/*
 * Lists every grade of the achievement scheme and checks off the ones the user has reached.
 * `reloadData` shows the spinner, hides the error view and asks the calculator to load the grade
 * scheme. The callback then either shows the error view, whose refresh button repeats the whole
 * load, or builds the rows. To build them, it grades the sum of the stored sent and unsent
 * progress against the scheme and hands the rows to the adapter. The adapter's item list is the
 * only state shared between a load and the list; each successful load replaces it whole.
 */
package com.draberel.antiradar.ui.main.more.account.achievments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradar.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradar.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradar.logic.achievements.AchievementProgress;
import com.draberel.antiradar.logic.achievements.LocalizableStrings;
import com.draberel.antiradar.logic.achievements.core.AchievementLocalProgressStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's grades: every entry of the grade scheme, marked when the stored progress (sent plus
 * unsent) reaches it.
 */
public class AchievementsFragment extends Fragment {

    /**
     * Obtained once in the constructor and used for the calculator on every load and for the local
     * progress storage.
     */
    private final AchievementCenter center;
    /**
     * Created with the fragment, not with its view, so a recreated view gets the same adapter and
     * shows the last rows until the new load completes.
     */
    private final GradeAdapter adapter = new GradeAdapter();

    /**
     * Both views are set in `onCreateView`, and `reloadData` touches them at once, so no load may
     * start before the view exists.
     */
    private ProgressBar loadingProgress;
    private View loadErrorView;

    public AchievementsFragment() {
        center = AchievementCenter.defaultCenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared account tab layout supplies the list, spinner, error view and refresh button;
        // `attachToRoot` is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.account_tab_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);

        loadingProgress = view.findViewById(R.id.loadingProgress);
        loadErrorView = view.findViewById(R.id.account_errorView);
        // Hidden from the start; only a failed scheme load makes it visible.
        loadErrorView.setVisibility(View.GONE);
        view.findViewById(R.id.account_refresh_button).setOnClickListener(v -> reloadData());

        // Runs after both status views are assigned above, which `reloadData` needs.
        reloadData();
        return view;
    }

    private void reloadData() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadErrorView.setVisibility(View.GONE);

        // The callback gets a success flag; on success the calculator holds the loaded scheme,
        // which is read back below.
        center.getCalculator().loadGradeSchemeWithHandler((success, error) -> {
            // The page may have been left while the scheme loaded.
            if (!isAdded()) return;
            loadingProgress.setVisibility(View.GONE);
            if (!success) {
                loadErrorView.setVisibility(View.VISIBLE);
                return;
            }
            // Progress is read from storage on every load, so a refresh also picks up progress
            // stored since the last one.
            AchievementGradeCalculationResult result = center.getCalculator().calculateGradesForProgress(storedProgress());
            adapter.items = itemsFor(center.getCalculator().getGradeScheme(), result);
            // The whole list was swapped, so a full data-set change is reported rather than
            // item-level changes.
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Sums onto an all-zero starting value: sent progress first, then unsent. A getter that
     * returns null adds nothing, so with neither stored the calculator grades the zero value.
     */
    private AchievementProgress storedProgress() {
        AchievementLocalProgressStorage storage = center.getLocalProgressStorage();
        AchievementProgress progress = new AchievementProgress(0.0, 0.0, 0.0, 0, 0, false);
        if (storage.getStoredSentProgress() != null) {
            progress = progress.progressByAddingProgress(storage.getStoredSentProgress());
        }
        if (storage.getStoredUnsentProgress() != null) {
            progress = progress.progressByAddingProgress(storage.getStoredUnsentProgress());
        }
        return progress;
    }

    /**
     * Rows come in a fixed order: distance entries, then confirmation entries, then the upgrade
     * entry if the scheme has one. Within each list, entry i is marked when i is below the
     * completed count, so completion is taken as a prefix. For example, 5 distance entries with a
     * completed count of 2 check indices 0 and 1 only.
     */
    private List<GradeItem> itemsFor(AchievementGradeScheme scheme, AchievementGradeCalculationResult result) {
        List<GradeItem> items = new ArrayList<>();
        List<AchievementGradeEntry> distanceEntries = scheme.getDistanceEntries();
        for (int i = 0; i < distanceEntries.size(); i++) {
            AchievementGradeEntry entry = distanceEntries.get(i);
            items.add(new GradeItem(entry, getString(R.string.AchievementDistanceValue, entry.getValue()),
                    i < result.getCompletedDistanceEntryCount()));
        }
        List<AchievementGradeEntry> confirmationEntries = scheme.getMobileDangerConfirmationEntries();
        for (int i = 0; i < confirmationEntries.size(); i++) {
            AchievementGradeEntry entry = confirmationEntries.get(i);
            items.add(new GradeItem(entry, getString(R.string.AchievementConfirmationValue, entry.getValue()),
                    i < result.getCompletedMobileDangerConfirmationEntryCount()));
        }
        // The upgrade entry is optional; a null one adds no row.
        if (scheme.getUpgradeEntry() != null) {
            items.add(new GradeItem(scheme.getUpgradeEntry(), getString(R.string.AchievementUpgradeValue),
                    result.isUpgradeCompleted()));
        }
        return items;
    }

    /**
     * Holds the text already resolved, so binding only sets views. The title uses the locale
     * current when the row is built, so a locale change shows after the next load.
     */
    private static class GradeItem {
        final String title;
        final String requirement;
        final boolean completed;

        GradeItem(AchievementGradeEntry entry, String requirement, boolean completed) {
            this.title = LocalizableStrings.currentLocaleString(entry.getLocalizableTitle());
            this.requirement = requirement;
            this.completed = completed;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the fragment writes `items` directly.
     */
    private static class GradeAdapter extends RecyclerView.Adapter<GradeCell> {
        List<GradeItem> items = new ArrayList<>();

        @NonNull
        @Override
        public GradeCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GradeCell(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.achievement_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GradeCell cell, int position) {
            GradeItem item = items.get(position);
            cell.title.setText(item.title);
            cell.requirement.setText(item.requirement);
            // Resource 0 clears the image, so a recycled cell that showed a check does not keep it
            // for an uncompleted row.
            cell.completed.setImageResource(item.completed ? R.drawable.checked : 0);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up its three views once per inflated cell, so binding does no view searches.
     */
    private static class GradeCell extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView requirement;
        final ImageView completed;

        GradeCell(View view) {
            super(view);
            title = view.findViewById(R.id.achievement_cell_title);
            requirement = view.findViewById(R.id.achievement_cell_requirement);
            completed = view.findViewById(R.id.achievement_cell_completed);
        }
    }
}
