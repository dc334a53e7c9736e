/*
 * Builds and binds the single row that flips the rating table between the world view and the
 * regional view. The caller sets showsRegion to the current mode before binding. A button tap is
 * only reported through RegionSwitchAction, and this class never changes showsRegion itself, so
 * whoever handles the action must update the flag and rebind.
 */
package com.draberel.antiradar.ui.main.more.account.rating.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;

public class RegionSwitchPresenter
{
    public boolean showsRegion = false;
    private final String regionName;
    private final RegionSwitchAction switchAction;

    public RegionSwitchPresenter(String regionName, RegionSwitchAction switchAction)
    {
        this.regionName = regionName;
        this.switchAction = switchAction;
    }

    /**
     * Switching is offered only when the region name is non-empty. A null name would throw here.
     */
    public boolean canSwitch()
    {
        return regionName.length() > 0;
    }

    public RecyclerView.ViewHolder switchCell(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rating_region_cell, parent, false);
        return new RegionSwitchCell(view);
    }

    public void bindViewHoler(RecyclerView.ViewHolder holder)
    {
        // Only holders made by switchCell pass this cast.
        RegionSwitchCell cell = (RegionSwitchCell)holder;

        // The button names the mode to switch to. When the regional table is shown it offers the
        // world rating, and the region title is visible only in regional mode.
        if (showsRegion)
        {
            cell.switchButton.setText(R.string.RatingTableSwitchTitle_WorldRating);
            cell.regionTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            cell.switchButton.setText(R.string.RatingTableSwitchTitle_RegionRating);
            cell.regionTitle.setVisibility(View.GONE);
        }

        // The listener is set on every bind, so a recycled holder reports to this presenter's
        // action.
        cell.switchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switchAction.onSwitch();
            }
        });

        cell.regionTitle.setText(regionName);
    }

    class RegionSwitchCell extends RecyclerView.ViewHolder
    {
        private final Button switchButton;
        private final TextView regionTitle;

        public RegionSwitchCell(@NonNull View view)
        {
            super(view);
            switchButton = view.findViewById(R.id.region_switch_button);
            regionTitle = view.findViewById(R.id.region_title);
        }
    }

    public interface RegionSwitchAction
    {
        void onSwitch();
    }
}
