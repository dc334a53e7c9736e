/*
 * A compound button that inflates its own layout and holds its icon and label views. It forwards
 * clicks on the whole view to an optional ClickHandler. setType chooses one of four visual
 * variants, setting the icon and label background and, for Background, the label text style too.
 * It relies on init having looked up the child views, which every constructor does.
 */
package com.draberel.antiradar.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradar.R;

public class AddToStoplistButton extends LinearLayout {
    public enum Type {
        Radar, Map, Night, Background
    }

    private ImageView imageViewAddToStopList;
    /**
     * Public so callers can adjust the label directly; setType also restyles it.
     */
    public TextView backgroundLabel;

    /**
     * Null until setClickHandler is called; clicks are ignored while it is null.
     */
    private ClickHandler clickHandler = null;
    public AddToStoplistButton(Context context) {
        super(context);
        init(context);
    }

    public AddToStoplistButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddToStoplistButton(Context context, AttributeSet data, int defaultStyle) {
        super(context, data, defaultStyle);
        init(context);
    }

    public void setClickHandler(ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void setType(Type type) {
        // Defaults used by any branch that does not reassign them: the map icon and no label
        // background resource.
        int imageResId = R.drawable.add_stop_list_map;
        int labelResId = 0;
        switch (type) {
            case Radar:
                imageResId = R.drawable.add_stop_list;
                labelResId = R.color.add_to_stoplist_button_label_background;
                break;
            case Map:
                imageResId = R.drawable.add_stop_list_map;
                labelResId = R.color.background_stoplist_button_map;
                break;
            case Night:
                imageResId = R.drawable.add_stop_list_night;
                labelResId = R.color.info_background_night;
                break;
            // Background leaves imageResId at the map icon default. The text colour and size set
            // here are not reset if setType is later called with another type.
            case Background:
                labelResId = R.color.background_text_label;
                backgroundLabel.setTextColor(this.getResources().getColor(R.color.text_color_background));
                // The single-argument setTextSize takes scaled pixels, so this is 14sp.
                backgroundLabel.setTextSize(14);
                break;
            default:
                imageResId = 0;
                break;
        }
        imageViewAddToStopList.setImageResource(imageResId);
        backgroundLabel.setBackgroundResource(labelResId);
    }

    private void init(Context context) {
        // inflate attaches the layout to this view, which is why the findViewById calls below can
        // find the children.
        inflate(context, R.layout.add_to_stoplist_button, this);
        imageViewAddToStopList = findViewById(R.id.imageViewAddToStopList);
        backgroundLabel = findViewById(R.id.backgroundLabel);
        // The handler is read at click time, so it can be set or replaced after construction.
        setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickHandler != null) {
                            clickHandler.onClick();
                        }
                    }
                }
        );
    }

    public interface ClickHandler {
        public void onClick();
    }
}
