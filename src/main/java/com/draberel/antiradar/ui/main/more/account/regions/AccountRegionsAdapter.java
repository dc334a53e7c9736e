/*
 * Adapts a list of achievement regions to a RecyclerView with one row type. Each row shows the
 * region's title in the current locale and a check mark. Selection is not stored here. Each bind
 * asks the delegate whether its region is selected, and a row tap hands the region to the
 * delegate's onSelection.
 */
package com.draberel.antiradar.ui.main.more.account.regions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.achievements.AchievementRegion;
import com.draberel.antiradar.logic.achievements.LocalizableStrings;

import java.util.ArrayList;
import java.util.List;

public class AccountRegionsAdapter extends RecyclerView.Adapter
{
    /**
     * The owner replaces this list directly and must call notifyDataSetChanged afterwards, since
     * no setter does it.
     */
    public List<AchievementRegion> regions;
    public AccountRegionsDelegate delegate;

    public AccountRegionsAdapter()
    {
        regions = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_region_cell, parent, false);
        return new AccountRegionCell(view);
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, int position)
    {
        AchievementRegion region = regions.get(position);
        AccountRegionCell accountRegionCell = (AccountRegionCell) holder;
        accountRegionCell.nameView.setText(LocalizableStrings.currentLocaleString(region.getLocalizableTitle()));
        // delegate must be set before rows are bound, because both the tap and the check lookup
        // call it. The listener captures this row's region, and rebinding a recycled row replaces
        // it.
        accountRegionCell.itemView.setOnClickListener(view -> delegate.onSelection(region));
        // Resource id 0 clears the image, so unselected rows show no check mark.
        int checkedResId = delegate.isSelected(region) ? R.drawable.checked : 0;
        accountRegionCell.checkedImageView.setImageResource(checkedResId);
    }

    @Override
    public int getItemCount()
    {
        return regions.size();
    }

    public void reset()
    {
        // Swaps in a new empty list instead of clearing the old one, so a list the owner assigned
        // earlier is left untouched.
        regions = new ArrayList<>();
        notifyDataSetChanged();
    }

    static class AccountRegionCell extends RecyclerView.ViewHolder
    {
        private final TextView nameView;
        private final ImageView checkedImageView;

        public AccountRegionCell(@NonNull View view)
        {
            super(view);
            nameView = view.findViewById(R.id.account_region_cell_text);
            checkedImageView = view.findViewById(R.id.account_region_cheched_view);
        }
    }

    public interface AccountRegionsDelegate
    {
        public void onSelection(AchievementRegion region);
        public boolean isSelected(AchievementRegion region);
    }
}
