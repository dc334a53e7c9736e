/*
 * Rating prompt with a star bar and three buttons, configured through chained setters and shown by
 * showAfter. showAfter counts its calls in the SharedPreferences file named after the package and
 * shows the dialog once the count reaches a threshold. A stored disabled flag stops all later
 * showing; it is set by any OK press, by a Never press, or by a force-mode redirect to the store,
 * while Not Now instead zeroes the counter. Ratings at or above upperBound lead to the store
 * listing, and lower ones to a negative-review listener or the in-app feedback chat.
 */
package com.draberel.antiradar.ui.external.fivestarslibrary;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draberel.antiradar.R;
import com.draberel.antiradar.ui.main.more.omnidesk.ChatActivity;

public class FiveStarsDialog implements DialogInterface.OnClickListener {

    // Strings
    private final static String DEFAULT_NEVER = "Never";
    private final static String DEFAULT_NEGATIVE = "Not Now";
    private final static String DEFAULT_POSITIVE = "Ok";
    private final static String DEFAULT_TEXT = "How much do you love our app?";

    private final static String DEFAULT_TITLE = "Rate this app";
    private final static String SP_DISABLED = "disabled";
    private final static String SP_NUM_OF_ACCESS = "numOfAccess";

    private static final String TAG = FiveStarsDialog.class.getSimpleName();

    // Settings
    private boolean isForceMode = true;
    /**
     * When true, OK starts disabled after show(); the first rating change enables it again.
     */
    private boolean disallowNotRated;
    /**
     * Tint for layers 1 and 2 of the rating bar's progress drawable; the value -1 keeps the
     * default colors.
     */
    private int starColor;

    /**
     * A null text falls back to the matching DEFAULT_ constant in build().
     */
    private String title = null;
    private String rateText = null;
    private String neverTitle = null;
    private String okTitle = null;
    private String notNowTitle = null;

    private AlertDialog alertDialog;
    private final Context context;
    private final SharedPreferences sharedPrefs;
    private RatingBar ratingBar;

    /**
     * Ratings at or above this count as positive: with 4, a rating of 4 or 5 goes to the store and
     * 3 or less goes to feedback.
     */
    private int upperBound = 4;
    private ReviewListener reviewListener;
    private NegativeReviewListener negativeReviewListener;

    public FiveStarsDialog(Context context) {
        this.context = context;
        sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Inflates the layout and creates a fresh AlertDialog on each call, replacing alertDialog; the
     * rating listener reads that field when it fires, so it acts on the dialog built last.
     */
    private void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.stars, null);

        final String localTitle  = (title == null) ? DEFAULT_TITLE : title;
        final String localRateText = (rateText == null) ? DEFAULT_TEXT : rateText;

        TextView text = view.findViewById(R.id.text_content);
        text.setText(localRateText);

        ratingBar = view.findViewById(R.id.ratingBar);
        // In force mode a qualifying rating skips the OK button: the store opens, the prompt is
        // disabled for good and the dialog closes at once.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Any rating change enables OK, undoing the disabling done for disallowNotRated.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            Log.d(TAG, "Rating changed : " + rating);
            if (isForceMode && rating >= upperBound) {
                openMarket();
                disable();
                alertDialog.dismiss();
                if (reviewListener != null) {
                    // The cast truncates, so a rating of 4.5 is reported as 4.
                    reviewListener.onReview((int) ratingBar.getRating());
                }
            }
        });

        // Change star color
        if (starColor != -1) {
            // The cast requires a LayerDrawable with at least three layers; layers 1 and 2 are
            // tinted and layer 0 keeps its color.
            LayerDrawable drawable = (LayerDrawable) ratingBar.getProgressDrawable();
            drawable.getDrawable(1).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
            drawable.getDrawable(2).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
        }

        // All three buttons use this object as listener; onClick tells them apart by the which
        // argument.
        builder.setTitle(localTitle).setView(view)
                .setNegativeButton(notNowTitle == null ? DEFAULT_NEGATIVE : notNowTitle, this)
                .setPositiveButton(okTitle == null ? DEFAULT_POSITIVE : okTitle, this)
                .setNeutralButton(neverTitle == null ? DEFAULT_NEVER : neverTitle, this);

        alertDialog = builder.create();
    }

    /**
     * Writes the disabled flag that show() checks, so later showAfter calls never display the
     * dialog.
     */
    private void disable() {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(SP_DISABLED, true);
        editor.apply();
    }

    /**
     * Tries the store app's market: URI first, and when no activity can handle it falls back to
     * the web listing for the same package id.
     */
    private void openMarket() {
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Opens the in-app chat screen marked as a feedback message, with the keyboard shown.
     */
    private void sendFeedback() {
        Intent intent = new Intent(this.context, ChatActivity.class);
        intent.putExtra("showKeyboard", true);
        intent.putExtra("feedbackMessage", true);
        context.startActivity(intent);
    }

    private void show() {
        if (!sharedPrefs.getBoolean(SP_DISABLED, false)) {
            build();
            alertDialog.show();

            // The button is disabled only after show(), because AlertDialog creates its buttons
            // when it is shown and getButton returns null before that.
            if (disallowNotRated) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the call counter, so with showAfter(5) the dialog reappears only on the fifth call
     * after this.
     */
    public FiveStarsDialog reset() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SP_NUM_OF_ACCESS, 0);
        editor.apply();
        return this;
    }

    /**
     * With showLaunchTime 3, the first two calls only count and the third shows the dialog unless
     * it is disabled; the count keeps rising, so every later call shows it too.
     */
    public void showAfter(int showLaunchTime) {
        build();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        int currentNum = sharedPrefs.getInt(SP_NUM_OF_ACCESS, 0);
        // The pre-increment stores and compares the new count, so the very first call sees 1.
        editor.putInt(SP_NUM_OF_ACCESS, ++currentNum);
        editor.apply();
        if (currentNum >= showLaunchTime) {
            show();
        }
    }

    /**
     * OK with a low rating goes to negativeReviewListener or, when none is set, to the feedback
     * chat; a high rating opens the store only outside force mode, since force mode already did
     * that on rating. Every OK disables the prompt and reports the rating; Never only disables it;
     * Not Now resets the counter.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            // An untouched bar reads 0, so pressing OK with no stars counts as a low rating under
            // the default bound.
            if (ratingBar.getRating() < upperBound) {
                if (negativeReviewListener == null) {
                    sendFeedback();
                } else {
                    negativeReviewListener.onNegativeReview((int) ratingBar.getRating());
                }
            } else if (!isForceMode) {
                openMarket();
            }
            disable();
            if (reviewListener != null) {
                reviewListener.onReview((int) ratingBar.getRating());
            }
        }
        if (which == AlertDialog.BUTTON_NEUTRAL) {
            disable();
        }
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            reset();
        }
        alertDialog.hide();
    }

    /**
     * Setters return this so calls can be chained; each value takes effect on the next build(),
     * which runs inside showAfter.
     */
    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setNeverTitle(String never) {
        this.neverTitle = never;
        return this;
    }

    public FiveStarsDialog setNotNowTitle(String notNow) {
        this.notNowTitle = notNow;
        return this;
    }

    public FiveStarsDialog setOkTitle(String ok) {
        this.okTitle = ok;
        return this;
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setStarColor(int starColor) {
        this.starColor = starColor;
        return this;
    }

    public FiveStarsDialog setDisallowNotRated(boolean disabled) {
        this.disallowNotRated = disabled;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean isForceMode) {
        this.isForceMode = isForceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener negativeReviewListener) {
        this.negativeReviewListener = negativeReviewListener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener reviewListener) {
        this.reviewListener = reviewListener;
        return this;
    }
}
