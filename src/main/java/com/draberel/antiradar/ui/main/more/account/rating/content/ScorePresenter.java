/*
 * Fills the single score summary row from an achievement score result and the progress figures
 * behind it. scoreView creates the holder, and bindScoreView formats four texts: total points,
 * total distance, foreground distance and vote count. Each of the last three is followed in
 * brackets by the points it earned. Labels come from the string resources of the given context.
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
import com.draberel.antiradar.logic.achievements.AchievementProgress;
import com.draberel.antiradar.logic.achievements.AchievementScoreCalculationResult;

public class ScorePresenter
{
    private final AchievementScoreCalculationResult scoreResult;
    private final AchievementProgress progress;
    private final Context context;

    public ScorePresenter(AchievementScoreCalculationResult scoreResult, AchievementProgress progress, Context context)
    {
        this.scoreResult = scoreResult;
        this.progress = progress;
        this.context = context;
    }

    public RecyclerView.ViewHolder scoreView(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rating_score_cell, parent, false);
        return new ScoreView(view);
    }

    public void bindScoreView(RecyclerView.ViewHolder holder)
    {
        // Only holders made by scoreView pass this cast.
        ScoreView view = (ScoreView)holder;

        String pointsString = String.valueOf(scoreResult.getTotalScore());

        // Distance is divided by 1000.0 and shown with two decimals beside the kilometre label, so
        // 15500 gives 15.50. The %d slot needs an integral score value, otherwise format throws
        // IllegalFormatConversionException.
        String totalPassedString = String.format("%.2f %s (%d %s)",
                progress.getTotalDistance() / 1000.0,
                context.getString(R.string.RatingScore_RatingKilometer),
                scoreResult.getTotalDistanceScore(),
                context.getString(R.string.RatingScorePoints));

        // Same layout as the total line, but for getForegroundDistance and its own score.
        String activePassedString = String.format("%.2f %s (%d %s)",
                progress.getForegroundDistance() / 1000.0,
                context.getString(R.string.RatingScore_RatingKilometer),
                scoreResult.getForegroundDistanceScore(),
                context.getString(R.string.RatingScorePoints));

        // Vote count and its points, both written with %d, so both getters must return integral
        // types.
        String votesString = String.format("%d (%d %s)",
                progress.getVoteCount(),
                scoreResult.getVoteScore(),
                context.getString(R.string.RatingScorePoints));

        view.pointsText.setText(pointsString);
        view.totalPassedText.setText(totalPassedString);
        view.activePassedText.setText(activePassedString);
        view.votesText.setText(votesString);
    }

    public class ScoreView extends RecyclerView.ViewHolder
    {
        private final TextView pointsText;
        private final TextView totalPassedText;
        private final TextView activePassedText;
        private final TextView votesText;

        /**
         * Looks up the four text views once, so each bind skips findViewById.
         */
        public ScoreView(@NonNull View view)
        {
            super(view);
            pointsText = view.findViewById(R.id.rating_score);
            totalPassedText = view.findViewById(R.id.rating_distance_value);
            activePassedText = view.findViewById(R.id.rating_distance_active_value);
            votesText = view.findViewById(R.id.rating_votes_value);
        }
    }
}
