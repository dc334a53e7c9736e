/*
 * Supplies the rows of a rating list and fills them from a fixed list of items. Callers size the
 * list with itemsCount, create holders with ratingCell or omissionCell, and fill rating rows with
 * bindViewHolder. Each item carries its place, rank title, name, score and region. The score is
 * shortened to thousands or millions with a localized suffix. The public needsOmission flag is
 * only stored here, for the caller to read or change.
 */
package com.draberel.antiradar.ui.main.more.account.rating.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;

import java.util.List;

public class RatingPresenter
{
    private final List<RatingPresenterItem> items;
    public boolean needsOmission;
    private final Context context;

    public RatingPresenter(List<RatingPresenterItem> items, boolean needsOmission, Context context)
    {
        this.items = items;
        this.context = context;
        this.needsOmission = needsOmission;
    }

    public int itemsCount()
    {
        return items.size();
    }

    public RecyclerView.ViewHolder ratingCell(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rating_cell, parent, false);
        return new RatingCell(view);
    }

    public RecyclerView.ViewHolder omissionCell(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rating_omission_cell, parent, false);
        return new OmissionCell(view);
    }

    /**
     * Only accepts holders made by ratingCell, because an omission holder fails the cast with
     * ClassCastException. position indexes items directly, so it must lie between 0 and
     * itemsCount() - 1.
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        RatingCell cell = (RatingCell) holder;
        RatingPresenterItem item = items.get(position);
        // The place number is shown with a trailing dot, so place 3 reads "3.".
        cell.placeText.setText(String.valueOf(item.position) + ".");
        cell.rankText.setText(item.title);
        cell.nameText.setText(item.name);
        cell.scoreText.setText(scoreFromValue(item.score));
        // An empty region title shows the RatingNoRegion text instead. regionTitle must not be
        // null, since length() is called on it.
        cell.regionText.setText((item.regionTitle.length() > 0) ? item.regionTitle : context.getString(R.string.RatingNoRegion));
    }

    /**
     * Shortens scores above 1000 to two decimals plus a suffix: 2500 gives 2.50 with the thousands
     * suffix, and 1500000 gives 1.50 with the millions suffix. A score of 1000 or less is printed
     * as a plain integer. String.format uses the default locale, so the decimal separator follows
     * the device.
     */
    private String scoreFromValue(int value)
    {
        String scoreStr;
        if (value > 1000000)
        {
            scoreStr = String.format("%.2f", (double)value / 1000000) + context.getString(R.string.RatingScore_MillionsPostfix);
        }
        else if (value > 1000)
        {
            scoreStr = String.format("%.2f", (double)value / 1000) + context.getString(R.string.RatingScore_ThousandsPostfix);
        }
        else
        {
            scoreStr = String.valueOf(value);
        }

        return scoreStr;
    }

    /**
     * Immutable row data. The fields are private but read directly by the enclosing presenter.
     */
    public static class RatingPresenterItem
    {
        private final int position;
        private final String name;
        private final String title;
        private final int score;
        private final String regionTitle;

        public RatingPresenterItem(int position, String name, String title, int score, String regionTitle)
        {
            this.position = position;
            this.name = name;
            this.title = title;
            this.score = score;
            this.regionTitle = regionTitle;
        }
    }

    class RatingCell extends RecyclerView.ViewHolder
    {
        private final TextView placeText;
        private final TextView rankText;
        private final TextView nameText;
        private final TextView scoreText;
        private final TextView regionText;

        public RatingCell(@NonNull View view)
        {
            super(view);
            placeText = view.findViewById(R.id.rating_place);
            rankText = view.findViewById(R.id.rating_rank);
            nameText = view.findViewById(R.id.rating_name);
            scoreText = view.findViewById(R.id.rating_score);
            regionText = view.findViewById(R.id.rating_region);
        }
    }

    /**
     * Holds the omission row, which has no fields to bind.
     */
    class OmissionCell extends RecyclerView.ViewHolder
    {
        public OmissionCell(@NonNull View view)
        {
            super(view);
        }
    }
}
