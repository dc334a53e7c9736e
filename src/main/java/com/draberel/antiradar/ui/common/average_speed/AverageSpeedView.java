/*
 * Builds an average-speed panel in code: a switcher that alternates a warning icon with the
 * speed-limit sign, a text box with the current average speed, and a progress bar, all placed by
 * RelativeLayout rules for the chosen orientation. The model pushes state into it through the
 * package-private show, hide, setAverageSpeed, setApproach and tick methods once
 * onAttachedToWindow links the two, and detaching unlinks them. The children start hidden and
 * appear when the model calls show. In the layout editor no model is created and fixed sample
 * values are displayed instead.
 */
package com.draberel.antiradar.ui.common.average_speed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.RoadSignView;

public class AverageSpeedView extends RelativeLayout {
    /**
     * Fixed child ids, so that the RelativeLayout rules in the two layout methods can refer to the
     * switcher and the speed text; they only need to be distinct among this view's children.
     */
    private static final int viewSwitcherIdentifier = 1001;
    private static final int currentAverageSpeedViewIdentifier = 1002;

    private TimerViewSwitcher viewSwitcher;
    private TextView currentAverageSpeedView;
    private RoadSignView speedLimitView;
    private CustomProgressBar progressBar;

    /**
     * Stays null in edit mode, where loadModel returns early; the attach and detach hooks skip the
     * model there.
     */
    private AverageSpeedViewModel model;
    /**
     * LinearLayout.HORIZONTAL selects the horizontal layout; any other value is treated as
     * vertical.
     */
    private int orientation;

    private Drawable normalBackground;
    private Drawable exceedingBackground;

    public AverageSpeedView(Context context) {
        this(context, null);
    }

    public AverageSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order matters: readAttributes must set orientation and loadResources must load the
        // backgrounds before loadChildren, which calls updateLayout and applies normalBackground;
        // hideChildren then keeps everything invisible until the model calls show.
        loadModel(context);
        readAttributes(context, attrs);
        loadResources(context);
        loadChildren(context);
        hideChildren();
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Rebuilds the children's layout params at once, so the orientation can be changed after
     * construction.
     */
    public void setOrientation(int value) {
        orientation = value;
        updateLayout();
    }

    /**
     * Sets the sign's value, reveals the children and makes a tap anywhere on the panel ask the
     * model to stop tracking; with showProgress false the bar is GONE and takes no space.
     */
    void show(int averageSpeedLimit, boolean showProgress) {
        speedLimitView.setValue(averageSpeedLimit);
        showChildren(showProgress);
        setOnClickListener();
    }

    /**
     * The listener is removed first so that taps do nothing while the panel is hidden.
     */
    void hide() {
        resetOnClickListener();
        hideChildren();
    }

    void setAverageSpeed(int value) {
        String averageSpeed = String.valueOf(value);
        currentAverageSpeedView.setText(averageSpeed);
    }

    void setApproach(float value) {
        progressBar.setProgress(value);
    }

    /**
     * Paired with endSpeedExceedingTick to flash the speed text between the exceeding and normal
     * backgrounds on each tick.
     */
    void beginSpeedExceedingTick() {
        currentAverageSpeedView.setBackground(exceedingBackground);
    }

    void endSpeedExceedingTick() {
        currentAverageSpeedView.setBackground(normalBackground);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The layout editor shows a sample panel: limit 60, speed 50 and a half-filled bar.
        if (isInEditMode()) {
            show(60, true);
            setAverageSpeed(50);
            setApproach(0.5f);
        } else {
            // Linking the view before observing lets setView paint the current tracking state
            // right away, before any notification arrives.
            model.setView(this);
            model.startObserving();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Observation stops before the view is cleared, so no new notifications are posted for a
        // view the model no longer holds.
        if (!isInEditMode()) {
            model.stopObserving();
            model.setView(null);
        }
        super.onDetachedFromWindow();
    }

    //=================================================================
    // private
    //=================================================================
    private void showChildren(boolean showProgress) {
        viewSwitcher.setVisibility(VISIBLE);
        currentAverageSpeedView.setVisibility(VISIBLE);
        progressBar.setVisibility(showProgress ? VISIBLE : GONE);
    }

    private void hideChildren() {
        viewSwitcher.setVisibility(GONE);
        currentAverageSpeedView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    private void setOnClickListener() {
        // Resolves to View.setOnClickListener; the tap goes to the model, which opens the stop
        // dialog.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                model.stopTracking();
            }
        });
    }

    private void resetOnClickListener() {
        // Passing null clears the listener that show installed.
        setOnClickListener(null);
    }

    private void loadChildren(Context context) {
        viewSwitcher = new TimerViewSwitcher(context);
        currentAverageSpeedView = new TextView(context);
        progressBar = new CustomProgressBar(context);
        ImageView iconView = new ImageView(context);
        speedLimitView = new RoadSignView(context);

        viewSwitcher.setId(viewSwitcherIdentifier);
        currentAverageSpeedView.setId(currentAverageSpeedViewIdentifier);

        // The first child added is the warning icon and the second is the speed-limit sign;
        // TimerViewSwitcher flips between them.
        iconView.setImageResource(R.drawable.danger_4);
        currentAverageSpeedView.setBackground(normalBackground);
        currentAverageSpeedView.setTextColor(Color.WHITE);
        currentAverageSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        currentAverageSpeedView.setGravity(Gravity.CENTER);
        // The bar uses the same two drawables as the speed text: the normal one as its track and
        // the exceeding one as its fill.
        progressBar.setBackground(context.getResources().getDrawable(R.drawable.average_speed_background));
        progressBar.setFillDrawable(context.getResources().getDrawable(R.drawable.average_speed_background_exceeding));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        iconView.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        speedLimitView.setLayoutParams(layoutParams2);

        viewSwitcher.addView(iconView);
        viewSwitcher.addView(speedLimitView);

        // Layout params are set before addView, so the children are added with the RelativeLayout
        // rules already in place.
        updateLayout();

        this.addView(viewSwitcher);
        this.addView(currentAverageSpeedView);
        this.addView(progressBar);
    }

    private void loadResources(Context context) {
        normalBackground = context.getResources().getDrawable(R.drawable.average_speed_background);
        exceedingBackground = context.getResources().getDrawable(R.drawable.average_speed_background_exceeding);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.orientation
            });
            // Falls back to vertical when the orientation attribute is absent.
            orientation = ta.getInt(0, LinearLayout.VERTICAL);
            ta.recycle();
        } else {
            orientation = LinearLayout.VERTICAL;
        }
    }

    private void loadModel(Context context) {
        if (isInEditMode()) {
            return;
        }
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        model = new AverageSpeedViewModel(context, system.getSpeedTracker(), system.getAverageSpeedTracker(), system.getAverageSpeedApproachCalculator());
    }

    private void updateLayout() {
        if (orientation == LinearLayout.HORIZONTAL) {
            setHorizontalLayout();
        } else {
            setVerticalLayout();
        }
    }

    /**
     * Horizontal: the switcher sits at the left and the speed text to its right after the margin.
     * The bar goes below them, and ALIGN_LEFT/ALIGN_RIGHT stretch its zero width from the
     * switcher's left edge to the text's right edge.
     */
    private void setHorizontalLayout() {
        int iconSize = getIconSize();
        int progressHeight = getProgressThickness();
        int margin = getMargin();

        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        LayoutParams speedParams = new LayoutParams(iconSize, iconSize);
        LayoutParams progressParams = new LayoutParams(0, progressHeight);

        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        speedParams.addRule(RelativeLayout.RIGHT_OF, viewSwitcherIdentifier);
        speedParams.leftMargin = margin;
        progressParams.addRule(RelativeLayout.BELOW, viewSwitcherIdentifier);
        progressParams.addRule(RelativeLayout.ALIGN_LEFT, viewSwitcherIdentifier);
        progressParams.addRule(RelativeLayout.ALIGN_RIGHT, currentAverageSpeedViewIdentifier);
        progressParams.topMargin = margin;

        viewSwitcher.setLayoutParams(iconParams);
        currentAverageSpeedView.setLayoutParams(speedParams);
        progressBar.setLayoutParams(progressParams);
        progressBar.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Vertical: the switcher sits at the top and the speed text below it. The bar goes to their
     * right, and ALIGN_TOP/ALIGN_BOTTOM stretch its zero height from the switcher's top to the
     * text's bottom.
     */
    private void setVerticalLayout() {
        int iconSize = getIconSize();
        int progressWidth = getProgressThickness();
        int margin = getMargin();
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        LayoutParams speedParams = new LayoutParams(iconSize, iconSize);
        LayoutParams progressParams = new LayoutParams(progressWidth, 0);

        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        speedParams.addRule(RelativeLayout.BELOW, viewSwitcherIdentifier);
        speedParams.topMargin = margin;
        progressParams.addRule(RelativeLayout.RIGHT_OF, viewSwitcherIdentifier);
        progressParams.addRule(RelativeLayout.ALIGN_TOP, viewSwitcherIdentifier);
        progressParams.addRule(RelativeLayout.ALIGN_BOTTOM, currentAverageSpeedViewIdentifier);
        progressParams.leftMargin = margin;

        viewSwitcher.setLayoutParams(iconParams);
        currentAverageSpeedView.setLayoutParams(speedParams);
        progressBar.setLayoutParams(progressParams);
        progressBar.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Sizes are given in dp and converted to pixels for the screen density, with the fraction
     * dropped; at density 1.5 the 60 dp icon becomes 90 px, the 10 dp bar 15 px and the 4 dp
     * margin 6 px.
     */
    private int getIconSize() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, getResources().getDisplayMetrics());
    }

    private int getProgressThickness() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
    }

    private int getMargin() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());
    }
}
