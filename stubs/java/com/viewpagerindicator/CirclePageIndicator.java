// Stand-in for com.viewpagerindicator.CirclePageIndicator (the served build takes the support-library ViewPager): one dot per page, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float radius = getHeight() / 4f;
        float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == viewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            // Colour is fixed to white and the radius to a quarter of the height, while the
            // library reads colours and radius from XML attributes.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
