/*
 * Draws one hint beside an anchor view as a text label plus an arrow image inside a
 * ConstraintLayout overlay. The arrow is placed with absolute left and top margins worked out from
 * the anchor's frame, the arrow's intrinsic size, and the layout's direction and offset. The text
 * is then tied to the arrow through a Barrier and relative constraints, so only the arrow needs
 * pixel maths. The layout field must be assigned before loadInViewGroup runs, since the
 * direction-based helpers all read it.
 */
package com.draberel.antiradar.logic.hints;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.draberel.antiradar.R;

public class HintAnchoredItem implements HintItem {
    private final String text;
    /**
     * Its frame is read only inside loadInViewGroup, so it reflects where the anchor is when the
     * hint is presented, not when the item was built.
     */
    private final HintAnchoredItemTarget target;
    /**
     * Not set by the constructor; HintFactory fills it in, and a null value fails at the first
     * direction lookup.
     */
    HintAnchoredItemLayout layout;

    HintAnchoredItem(String text, View view) {
        this.text = text;
        this.target = new HintViewAnchoredItemTarget(view);
    }

    @Override
    public void loadInViewGroup(ViewGroup viewGroup)
    {
        TextView textView = new TextView(viewGroup.getContext());
        textView.setText(this.text);
        textView.setTextColor(Color.WHITE);

        ImageView arrowView = new ImageView(viewGroup.getContext());
        // MATRIX draws the drawable unscaled from the view's top-left, so the visible arrow keeps
        // the intrinsic size that the margin maths uses.
        arrowView.setScaleType(ImageView.ScaleType.MATRIX);
        // A generated id is needed because both the barrier and the text's constraints refer to
        // the arrow by id.
        arrowView.setId(View.generateViewId());
        // Flips and rotations are view transforms around the view's centre, so they change how the
        // arrow looks but not the bounds that the margins place.
        transformArrow(layout, arrowView);
        // The drawable has to be set before getArrowSize reads it further down; without it
        // getDrawable returns null.
        arrowView.setImageDrawable(viewGroup.getResources().getDrawable(R.drawable.hint_arrow));

        int textRelatedId = arrowView.getId();

        // The barrier is a line along one edge of the arrow, chosen by direction, and the text is
        // centred on that line; for LeftDown it is the arrow's top edge.
        int[] referencedIds = { textRelatedId };
        Barrier barrier = new Barrier(viewGroup.getContext());
        barrier.setId(View.generateViewId());
        barrier.setReferencedIds(referencedIds);
        int barrierType = barrierTypeForLayout(layout);
        barrier.setType(barrierType);

        ConstraintLayout.LayoutParams textParams = createTextParams(layout, arrowView, barrier);

        textView.setLayoutParams(textParams);

        // The anchor frame is in screen pixels while these margins are measured from the overlay's
        // top-left, so the two agree when the overlay starts at the screen origin.
        ConstraintLayout.LayoutParams arrowParams = createArrowParams(layout, target.getFrame(), getArrowSize(arrowView));
        arrowView.setLayoutParams(arrowParams);

        // Children added later draw on top, so the arrow covers the text where they overlap; the
        // barrier is a layout helper with nothing to draw.
        viewGroup.addView(textView);
        viewGroup.addView(arrowView);
        viewGroup.addView(barrier);
    }

    private Size getArrowSize(ImageView arrowView) {
        // Intrinsic pixel size of the drawable, unaffected by the flips or rotation applied to the
        // view.
        int height = arrowView.getDrawable().getIntrinsicHeight();
        int width = arrowView.getDrawable().getIntrinsicWidth();
        return new Size(width, height);
    }

    /**
     * The drawable is used as it is for LeftDown; the other directions mirror it with a negative
     * scale, turn it a quarter turn, or both. A value outside 0..7 leaves the view untransformed.
     */
    private void transformArrow(HintAnchoredItemLayout anchor, View view) {
        switch (anchor.arrowDirection) {
            case HintAnchoredItemLayout.ArrowDirection.RightDown:
                view.setScaleX(-1);
                break;
            case HintAnchoredItemLayout.ArrowDirection.LeftDown:
                break;
            case HintAnchoredItemLayout.ArrowDirection.RightUp:
                view.setScaleX(-1);
                view.setScaleY(-1);
                break;
            case HintAnchoredItemLayout.ArrowDirection.LeftUp:
                view.setScaleY(-1);
                break;
            case HintAnchoredItemLayout.ArrowDirection.RightDownToSide:
                view.setRotation(-90);
                break;
            case HintAnchoredItemLayout.ArrowDirection.LeftDownToSide:
                view.setRotation(90);
                view.setScaleX(-1);
                break;
            case HintAnchoredItemLayout.ArrowDirection.RightUpToSide:
                view.setRotation(90);
                view.setScaleY(-1);
                break;
            case HintAnchoredItemLayout.ArrowDirection.LeftUpToSide:
                view.setRotation(-90);
                view.setScaleX(-1);
                view.setScaleY(-1);
                break;
        }
    }

    private ConstraintLayout.LayoutParams createArrowParams(HintAnchoredItemLayout anchor, Frame frame, Size arrowSize) {
        // Both margins are taken from the parent's top-left, so the arrow's position is fixed in
        // pixels and does not depend on the other views in the overlay.
        ConstraintLayout.LayoutParams arrowParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        arrowParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

        // The offset is in dp and is added after placement; the radar item's (4, -14) at density 2
        // moves the arrow 8 px right and 28 px up.
        int offsetX = dpToPx(anchor.arrowOffset.x);
        int offsetY = dpToPx(anchor.arrowOffset.y);

        // Vertical placement: Down arrows sit just above the anchor and Up arrows just below it,
        // while side arrows meet the anchor's vertical centre. Example with frame y=500, height 40
        // and a 60 px arrow: LeftDown gives 440, so the arrow's bottom touches the frame top.
        // LeftUp gives 540, RightDownToSide gives 460, so the arrow's bottom lands on the centre
        // line at 520, and RightUpToSide gives 520.
        switch (anchor.arrowDirection) {
            case HintAnchoredItemLayout.ArrowDirection.RightDown:
            case HintAnchoredItemLayout.ArrowDirection.LeftDown: {
                arrowParams.topMargin = frame.origin.y - arrowSize.getHeight() + offsetY;
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightUp:
            case HintAnchoredItemLayout.ArrowDirection.LeftUp: {
                arrowParams.topMargin = frame.origin.y + frame.size.getHeight() + offsetY;
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftDownToSide: {
                arrowParams.topMargin = frame.origin.y - arrowSize.getHeight() + frame.size.getHeight()/2 + offsetY;
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightUpToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftUpToSide: {
                arrowParams.topMargin = frame.origin.y + frame.size.getHeight()/2 + offsetY;
                break;
            }
        }

        // Horizontal placement: Right arrows end at the anchor's horizontal centre and Left arrows
        // start there, while side arrows sit just outside the left or right edge. With frame
        // x=100, width 80 and a 60 px arrow: RightDown gives 80, LeftDown gives 140,
        // RightDownToSide gives 40 (ending at the frame's left edge) and LeftUpToSide gives 180
        // (starting at its right edge).
        switch (anchor.arrowDirection) {
            case HintAnchoredItemLayout.ArrowDirection.RightDown:
            case HintAnchoredItemLayout.ArrowDirection.RightUp: {
                arrowParams.leftMargin = frame.origin.x + frame.size.getWidth()/2 - arrowSize.getWidth() + offsetX;
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.LeftDown:
            case HintAnchoredItemLayout.ArrowDirection.LeftUp: {
                arrowParams.leftMargin = frame.origin.x + frame.size.getWidth()/2  + offsetX;
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.RightUpToSide: {
                arrowParams.leftMargin = frame.origin.x - arrowSize.getWidth() + offsetX;
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.LeftDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftUpToSide: {
                arrowParams.leftMargin = frame.origin.x + frame.size.getWidth() + offsetX;
                break;
            }
        }

        return arrowParams;
    }

    private static int dpToPx(int dp){
        // Uses the system display density and truncates toward zero: at density 2.75, 5 dp gives
        // 13 px and -14 dp gives -38 px.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Constrains the text on two axes: on one it is centred on the barrier line, and on the other
     * it sits against the arrow with textPadding dp between them. For RightDown the text is
     * vertically centred on the arrow's top edge, and its right edge sits textPadding dp left of
     * the arrow.
     */
    private ConstraintLayout.LayoutParams createTextParams(HintAnchoredItemLayout anchor, View linkedView, Barrier barrier) {
        ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        switch (anchor.arrowDirection) {
            case HintAnchoredItemLayout.ArrowDirection.RightDown:
            case HintAnchoredItemLayout.ArrowDirection.LeftDown:
            case HintAnchoredItemLayout.ArrowDirection.RightUp:
            case HintAnchoredItemLayout.ArrowDirection.LeftUp: {
                // Tying both the top and the bottom to the same barrier centres the text
                // vertically on that line.
                textParams.topToTop = barrier.getId();
                textParams.bottomToBottom = barrier.getId();
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.RightUpToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftUpToSide: {
                // Tying both horizontal edges to the barrier's position centres the text
                // horizontally on it.
                textParams.leftToLeft = barrier.getId();
                textParams.rightToLeft = barrier.getId();
                break;
            }
        }

        // linkedView is the arrow, so the text is pushed away from the arrow on the side opposite
        // the anchor.
        switch (anchor.arrowDirection) {
            case HintAnchoredItemLayout.ArrowDirection.RightDown:
            case HintAnchoredItemLayout.ArrowDirection.RightUp: {
                textParams.rightToLeft = linkedView.getId();
                textParams.rightMargin = dpToPx(anchor.textPadding);
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.LeftDown:
            case HintAnchoredItemLayout.ArrowDirection.LeftUp: {
                textParams.leftToRight = linkedView.getId();
                textParams.leftMargin = dpToPx(anchor.textPadding);
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftDownToSide: {
                textParams.bottomToTop = linkedView.getId();
                textParams.bottomMargin = dpToPx(anchor.textPadding);
                break;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightUpToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftUpToSide: {
                textParams.topToBottom = linkedView.getId();
                textParams.topMargin = dpToPx(anchor.textPadding);
                break;
            }
        }
        return textParams;
    }

    /**
     * Picks the arrow edge farthest from the anchor: top for arrows above it, bottom for those
     * below, left or right for side arrows. An unknown value falls back to RIGHT.
     */
    private int barrierTypeForLayout(HintAnchoredItemLayout anchor) {
        switch (anchor.arrowDirection) {
            case HintAnchoredItemLayout.ArrowDirection.RightDown:
            case HintAnchoredItemLayout.ArrowDirection.LeftDown: {
                return Barrier.TOP;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightUp:
            case HintAnchoredItemLayout.ArrowDirection.LeftUp: {
                return Barrier.BOTTOM;
            }
            case HintAnchoredItemLayout.ArrowDirection.RightDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.RightUpToSide: {
                return Barrier.LEFT;
            }
            case HintAnchoredItemLayout.ArrowDirection.LeftDownToSide:
            case HintAnchoredItemLayout.ArrowDirection.LeftUpToSide: {
                return Barrier.RIGHT;
            }
            default: return Barrier.RIGHT;
        }
    }
}
