/*
 * Shows the user's score and a leaderboard. Progress, score and grade schemes, the region list,
 * and the world and region tables are loaded asynchronously and joined by a DispatchGroup. Each
 * load enters the group before its request and leaves in its callback. Dependent loads enter from
 * inside their parent's callback before the parent leaves, so the group cannot finish early. When
 * the group empties, updateForLoadedData either shows the error view or builds the adapter's
 * presenters from the result fields. The region switch later swaps which table feeds the
 * RatingPresenter.
 */
package com.draberel.antiradar.ui.main.more.account.rating;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradar.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradar.logic.achievements.AchievementProgress;
import com.draberel.antiradar.logic.achievements.AchievementRatingTable;
import com.draberel.antiradar.logic.achievements.AchievementRatingTableEntry;
import com.draberel.antiradar.logic.achievements.AchievementRegion;
import com.draberel.antiradar.logic.achievements.AchievementScoreCalculationResult;
import com.draberel.antiradar.logic.achievements.LocalizableStrings;
import com.draberel.antiradar.logic.common.DispatchGroup;
import com.draberel.antiradar.ui.main.more.account.rating.content.RatingPresenter;
import com.draberel.antiradar.ui.main.more.account.rating.content.RegionSwitchPresenter;
import com.draberel.antiradar.ui.main.more.account.rating.content.ScorePresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RatingFragment extends Fragment {

    /**
     * The achievement center is fetched once in the constructor and supplies the progress saver,
     * calculator and network client used below.
     */
    private final AchievementCenter center;
    private RatingAdapter adapter;

    private AchievementProgress progress;
    private AchievementScoreCalculationResult scoreResult;
    private AchievementGradeCalculationResult gradeResult;
    private AchievementRegion region;
    private List<AchievementRegion> regions;
    private AchievementRatingTable worldTable;
    private AchievementRatingTable regionTable;
    private AchievementRatingTable currentTable;

    private ProgressBar mLoadingProgress;
    private View loadErrorView;


    public RatingFragment() {
        // Required empty public constructor
        center = AchievementCenter.defaultCenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter starts with no presenters and therefore zero rows, until showData fills
        // it.
        adapter = new RatingAdapter();

        View view = inflater.inflate(R.layout.account_tab_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
        loadErrorView = view.findViewById(R.id.account_errorView);
        loadErrorView.setVisibility(View.GONE);

        Button refreshButton = view.findViewById(R.id.account_refresh_button);
        refreshButton.setOnClickListener(v -> reloadData());

        reloadData();

        return view;
    }

    private User getUser() {
        return Account.getInstance().getUser();
    }

    private Number userRegionCode() {
        return getUser().getRegionCode();
    }

    private String userName() {
        return getUser().getNameForRatingTable();
    }

    /**
     * Result fields are not cleared here, so after a reload a step that fails keeps the value from
     * an earlier successful load.
     */
    private void reloadData() {
        mLoadingProgress.setVisibility(View.VISIBLE);

        final DispatchGroup group = new DispatchGroup();
        group.setNotifyBlock(() -> {
            updateForLoadedData();
            mLoadingProgress.setVisibility(View.GONE);
        });

        updateProgressWithGroup(group);
        loadRegionWithGroup(group);
    }

    private void updateProgressWithGroup(final DispatchGroup group) {
        // The saved progress is read before the update so that progress has a value even if the
        // update fails. Score and grade schemes load only after a successful update.
        progress = center.getProgressSaver().getTotalProgress();

        group.enter();
        center.getProgressSaver().updateProgressNowWithHandler((success, error) -> {

            if (success) {
                progress = center.getProgressSaver().getTotalProgress();

                // Both scheme loads enter the group inside this callback, before the leave below,
                // so the group's count stays above zero in between.
                loadScoreSchemeWithGroup(group);
                loadGradeSchemeWithGroup(group);
            }

            group.leave();
        });
    }

    private void loadScoreSchemeWithGroup(final DispatchGroup group){
        group.enter();
        center.getCalculator().loadScoreSchemeWithHandlerAsync((success, error) -> {
            if (success) {
                scoreResult = center.getCalculator().calculateScoreForProgress(progress);
            }

            group.leave();
        });
    }

    private void loadGradeSchemeWithGroup(final DispatchGroup group) {
        group.enter();
        center.getCalculator().loadGradeSchemeWithHandler((success, error) -> {
            if (success) {
                gradeResult = center.getCalculator().calculateGradesForProgress(progress);
            }

            group.leave();
        });
    }

    private void loadRegionWithGroup(final DispatchGroup group) {
        group.enter();
        center.getClient().getRegionsWithHandler((regions, error) -> {
            if (regions != null) {
                this.regions = regions;

                // A user with no region code, or a code not in the list, leaves region null, and
                // no region switch is shown.
                Number regionCode = userRegionCode();
                if (regionCode != null) {
                    region = regionByCode(regionCode.intValue());
                }

                // Both tables are requested only once regions are known. If the region list fails,
                // worldTable stays null and the error view is shown.
                loadWorldTableWithGroup(group);
                loadRegionTableWithGroup(group);
            }

            group.leave();
        });
    }

    private void loadWorldTableWithGroup(final DispatchGroup group) {
        group.enter();
        center.getClient().getWorldRatingWithHandler((table, error) -> {
            if (table != null) {
                worldTable = table;
            }

            group.leave();
        });
    }

    private void loadRegionTableWithGroup(final DispatchGroup group) {
        group.enter();
        center.getClient().getRegionRatingWithHandler((table, error) -> {
            if (table != null) {
                regionTable = table;
            }

            group.leave();
        });
    }

    private void updateForLoadedData() {
        // Grades, score and the world table are required (row scores need the score scheme); a
        // missing region or region table still shows data, with the region switch omitted.
        if (gradeResult == null || scoreResult == null || worldTable == null) {
            loadErrorView.setVisibility(View.VISIBLE);
            return;
        }

        // Hides an error view left over from an earlier failed load.
        loadErrorView.setVisibility(View.GONE);

        showData();
    }

    private void showData() {
        // The world table is always shown first. The switch presenter is added only when both the
        // user's region and its table loaded.
        adapter.scorePresenter = new ScorePresenter(scoreResult, progress, getContext());

        switchToTable(worldTable);

        if (region != null && regionTable != null) {
            String regionName = LocalizableStrings.currentLocaleString(region.getLocalizableTitle());
            adapter.regionSwitchPresenter = new RegionSwitchPresenter(regionName, this::switchTable);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles by comparing identity with worldTable. It is reachable only through the switch
     * presenter, which exists only when regionTable is non-null.
     */
    private void switchTable() {

        if (currentTable == worldTable) {
            switchToTable(regionTable);
            adapter.regionSwitchPresenter.showsRegion = true;
        } else  {
            switchToTable(worldTable);
            adapter.regionSwitchPresenter.showsRegion = false;
        }

        adapter.notifyDataSetChanged();
    }

    private void switchToTable(AchievementRatingTable table) {
        adapter.ratingPresenter =
                new RatingPresenter(
                        ratingItemsFromTable(table),
                        table.getUserPosition() > 11,
                        getContext()
                );

        currentTable = table;
    }


    /**
     * A linear search that returns null when no code matches. regions is set before any table is
     * requested, so calls made from showData find it non-null.
     */
    private AchievementRegion regionByCode(int code) {
        for (AchievementRegion region : regions) {
            if (region.getCode() == code) {
                return region;
            }
        }

        return null;
    }

    /**
     * Sorts by insertion: each entry's computed score joins the scores list, the list is re-sorted
     * in descending order, and the entry is inserted at that score's first index, keeping both
     * lists parallel. Scores 50, 80, 60 give [80,60,50] and entries [B,C,A]. On a tie the later
     * entry lands before the earlier one.
     */
    private List<RatingPresenter.RatingPresenterItem> ratingItemsFromTable(AchievementRatingTable table) {
        List<AchievementRatingTableEntry> sortedEntries = new ArrayList<>();

        // sort table entries
        List<Integer> scores = new ArrayList<>();
        for (AchievementRatingTableEntry entry : table.getTopEntries()) {
            Integer score = center.getCalculator().calculateScoreForProgress(entry.getProgress()).getTotalScore();
            scores.add(score);
            Collections.sort(scores, Collections.reverseOrder());
            int index = scores.indexOf(score);
            sortedEntries.add(index, entry);
        }

        List<RatingPresenter.RatingPresenterItem> items = new ArrayList<>();

        for (AchievementRatingTableEntry entry : sortedEntries) {
            int index = sortedEntries.indexOf(entry);
            int score = scores.get(index);

            // The displayed rank is the 1-based index in the sorted list, and the score comes from
            // the parallel scores list.
            RatingPresenter.RatingPresenterItem item = presenterItemFor(entry, score, index + 1);

            items.add(item);
        }

        // The user's own row is appended only when their rank lies beyond the listed rows. A
        // smaller rank is left to the top entries.
        int userPosition = table.getUserPosition();
        if (userPosition > items.size()) {
            items.add(userPresenterItem(userPosition));
        }

        return items;
    }

    private RatingPresenter.RatingPresenterItem presenterItemFor(AchievementRatingTableEntry entry, int score, int position) {
        AchievementGradeCalculationResult result = center.getCalculator().calculateGradesForProgress(entry.getProgress());
        // The grade is the last completed distance entry: a completed count of 3 selects index 2
        // of the scheme's distance entries.
        AchievementGradeEntry gradeEntry = center.getCalculator().getGradeScheme().getDistanceEntries().get(result.getCompletedDistanceEntryCount() - 1);
        String gradeTitle = LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle());
        AchievementRegion region = regionByCode(entry.getRegionCode());
        // An entry whose region code is not in the region list shows an empty region title.
        String regionTitle = region != null ? LocalizableStrings.currentLocaleString(region.getLocalizableTitle()) : "";

        return new RatingPresenter.RatingPresenterItem(position, entry.getName(), gradeTitle, score, regionTitle);
    }

    private RatingPresenter.RatingPresenterItem userPresenterItem(int position) {
        // Relies on gradeResult and scoreResult having loaded, which updateForLoadedData checks
        // first.
        AchievementGradeEntry gradeEntry = center.getCalculator().getGradeScheme().getDistanceEntries().get(gradeResult.getCompletedDistanceEntryCount() - 1);
        String gradeTitle = LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle());

        // The region title comes from the user's own region code and stays empty when there is no
        // code or the code is unknown.
        final Number code = userRegionCode();
        String regionTitle = "";
        if (code != null) {
            AchievementRegion region = regionByCode(code.intValue());
            if (region != null) {
                regionTitle = LocalizableStrings.currentLocaleString(region.getLocalizableTitle());
            }
        }

        // The user's score is taken from the already calculated scoreResult rather than recomputed
        // from the table.
        return new RatingPresenter.RatingPresenterItem(position, userName(), gradeTitle, scoreResult.getTotalScore(), regionTitle);
    }

}
