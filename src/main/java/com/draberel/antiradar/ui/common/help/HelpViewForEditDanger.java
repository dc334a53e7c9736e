/*
 * Shows a two-page help overlay for danger editing, and each tap anywhere on it moves it forward.
 * Page 0 comes first. A tap then shows the directions page. A tap on that page records in the
 * settings that the help was shown, then removes the overlay from its parent.
 */
package com.draberel.antiradar.ui.common.help;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class HelpViewForEditDanger extends LinearLayout
{
    private int pageIndex;

    public HelpViewForEditDanger(Context context)
    {
        super(context);
        init();
    }

    public HelpViewForEditDanger(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HelpViewForEditDanger(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        pageIndex = 0;
        showCurrentPage();

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideView();
            }
        });
    }

    private void showCurrentPage()
    {
        int layoutID;
        switch (pageIndex) {
            case 0:
                layoutID = R.layout.help_edit_danger;
                break;

            default:
                layoutID = R.layout.help_edit_danger_directions;
                break;
        }

        // Inflating with a null root drops the layout's own root parameters, so MATCH_PARENT is
        // set by hand to fill the overlay.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        // Removes the previous page first, so only one page is ever a child.
        removeAllViews();
        addView(v);
    }

    private void hideView()
    {
        switch (pageIndex) {
            case 0:
                pageIndex++;
                showCurrentPage();
                break;

            // Assumes the overlay's parent is a ViewGroup. The help-shown flag is saved before the
            // view removes itself.
            default:
                AntiRadarSystem.getInstance().getSettings().setHelpEditDangerDidShow();
                ((ViewGroup)this.getParent()).removeView(this);
                break;
        }
    }
}
