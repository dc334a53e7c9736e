/*
 * Lists the achievement regions and marks the user's current one. On a tap it stores the choice on
 * the account user and returns it to the caller. onCreate makes this activity the adapter's
 * delegate. loadData then clears the list, shows progress and asks the achievement client for the
 * regions. The callback either fills the list or shows the error view. The choice is kept in
 * selectedRegion, which the adapter reads back through isSelected.
 */
package com.draberel.antiradar.ui.main.more.account.regions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.achievements.AchievementRegion;
import com.draberel.antiradar.logic.achievements.LocalizableStrings;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.List;

public class AccountRegionsActivity extends BaseAppCompatActivity implements AccountRegionsAdapter.AccountRegionsDelegate
{
    /**
     * Result code passed to setResult after a selection. The chosen title travels in the
     * "regionName" extra.
     */
    public static final int RESULT_SUCCESS = 999;

    private AccountRegionsAdapter adapter;
    private AchievementCenter center;
    private AchievementRegion selectedRegion;
    private ProgressBar progress;
    private View errorView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.account_tab_list);

        center = AchievementCenter.defaultCenter();
        adapter = new AccountRegionsAdapter();
        // The adapter calls the delegate while binding rows, so it must be set before the adapter
        // is attached and data arrives.
        adapter.delegate = this;

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        progress = findViewById(R.id.loadingProgress);
        progress.setVisibility(View.GONE);

        errorView = findViewById(R.id.account_errorView);
        errorView.setVisibility(View.GONE);

        loadData();
    }

    private void loadData()
    {
        // Clearing first means a reload never shows the previous list while the request is
        // pending.
        adapter.reset();
        progress.setVisibility(View.VISIBLE);
        // Progress is hidden on both success and error. On error the list stays empty because of
        // the reset above.
        center.getClient().getRegionsWithHandler((items, error) -> {
            if (error == null)
            {
                errorView.setVisibility(View.GONE);
                setRegions(items);
            }
            else
            {
                errorView.setVisibility(View.VISIBLE);
            }

            progress.setVisibility(View.GONE);
        });
    }

    private User getAccountUser()
    {
        return Account.getInstance().getUser();
    }

    private void setRegions(List<AchievementRegion> regions)
    {
        adapter.regions = regions;
        // The stored user region is matched against the fresh list, so the check mark uses an
        // object from that list, which isSelected compares by reference. The loop stops at the
        // first matching code.
        int currentUserRegionCode = currentUserRegionCode();
        for (AchievementRegion region : regions)
        {
            if (region.getCode() == currentUserRegionCode)
            {
                selectedRegion = region;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private int currentUserRegionCode()
    {
        Number number = getAccountUser().getRegionCode();
        // A user without a region code yields -1.
        return (number == null) ? -1 : number.intValue();
    }

    @Override
    public void onSelection(AchievementRegion region)
    {
        // Redraws the rows so the new check mark shows before the activity finishes.
        selectedRegion = region;
        adapter.notifyDataSetChanged();

        // Both the code and the title are saved, with the title taken in the current locale, so
        // the user record and the returned extra carry the same text.
        User user = getAccountUser();
        user.setRegionCode(region.getCode());
        user.setRegionTitle(LocalizableStrings.currentLocaleString(region.getLocalizableTitle()));
        user.save();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("regionName", LocalizableStrings.currentLocaleString(region.getLocalizableTitle()));
        setResult(RESULT_SUCCESS, resultIntent);
        finish();
    }

    @Override
    public boolean isSelected(AchievementRegion region)
    {
        // Compares references, not codes, so only an object from the adapter's current list can
        // match.
        return selectedRegion == region;
    }
}
