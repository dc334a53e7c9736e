/*
 * Lays out one RecyclerView list from three presenters that the fragment assigns to the public
 * fields. The score header is at position 0, the region switch (if set) is at position 1, and
 * rating rows follow. When ratingPresenter.needsOmission is set, an empty omission row sits 10
 * rows after the first rating row. positionShift() and possibleOmissionItemPosition() convert list
 * positions to rating indexes. For example, with a switch present the shift is 2 and the omission
 * is at 12, so positions 2–11 bind ratings 0–9 and position 13 binds rating 10.
 */
package com.draberel.antiradar.ui.main.more.account.rating;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.ui.main.more.account.rating.content.RatingPresenter;
import com.draberel.antiradar.ui.main.more.account.rating.content.RegionSwitchPresenter;
import com.draberel.antiradar.ui.main.more.account.rating.content.ScorePresenter;

public class RatingAdapter extends RecyclerView.Adapter {

    final static int ITEM_TYPE_TOP = 0;
    final static int ITEM_TYPE_SWITCH = 1;
    final static int ITEM_TYPE_RATING = 2;
    final static int ITEM_TYPE_OMISSION = 3;

    public ScorePresenter scorePresenter;
    public RegionSwitchPresenter regionSwitchPresenter;
    public RatingPresenter ratingPresenter;

    /**
     * The view types come only from getItemViewType, so one of these four cases always matches
     * there.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case ITEM_TYPE_TOP:
                return scorePresenter.scoreView(parent);
            case ITEM_TYPE_SWITCH:
                return regionSwitchPresenter.switchCell(parent);
            case ITEM_TYPE_RATING:
                return ratingPresenter.ratingCell(parent);
            case ITEM_TYPE_OMISSION:
                return ratingPresenter.omissionCell(parent);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            scorePresenter.bindScoreView(holder);
            return;
        }

        if (regionSwitchPresenter != null && position == 1) {
            regionSwitchPresenter.bindViewHoler(holder);
            return;
        }

        int positionShift = positionShift();

        if (ratingPresenter.needsOmission) {
            if (position == possibleOmissionItemPosition()) {
                // The omission row is a fixed placeholder with nothing to bind.
                return;
            }

            if (position > possibleOmissionItemPosition()) {
                // shift position for omission item
                positionShift += 1;
            }
        }

        ratingPresenter.bindViewHolder(holder, position - positionShift);
    }

    private int positionShift() {
        int positionShift = 1; // shift to skip score view

        if (regionSwitchPresenter != null) {
            positionShift += 1; // shift to skip region switch
        }

        return positionShift;
    }

    private int possibleOmissionItemPosition() {
        return positionShift() + 10;
    }

    /**
     * Counts only the presenters that are set, so a fresh adapter with no presenters reports 0
     * rows. Example: score, switch, 11 rating items and an omission row give 1 + 1 + 11 + 1 = 14.
     */
    @Override
    public int getItemCount() {
        int itemsCount = 0;

        if (scorePresenter != null) {
            itemsCount += 1;
        }

        if (ratingPresenter != null) {
            itemsCount += ratingPresenter.itemsCount();

            if (ratingPresenter.needsOmission) {
                itemsCount += 1;
            }
        }

        if (regionSwitchPresenter != null) {
            itemsCount += 1;
        }

        return itemsCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_TOP;
        }

        // The omission check comes before the switch check. Any position other than 0 requires
        // ratingPresenter to be set.
        if (position == possibleOmissionItemPosition() && ratingPresenter.needsOmission) {
            return ITEM_TYPE_OMISSION;
        }

        if (regionSwitchPresenter != null) {
            if (position == 1) {
                return ITEM_TYPE_SWITCH;
            }
        }

        return ITEM_TYPE_RATING;
    }
}
