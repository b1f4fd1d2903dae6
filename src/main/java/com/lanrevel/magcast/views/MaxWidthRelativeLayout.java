/*
 * A RelativeLayout whose measured width is capped at mMaxWidth density-independent pixels, while
 * its measured height is kept.
 */
package com.lanrevel.magcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MaxWidthRelativeLayout extends RelativeLayout {

    /**
     * Held in dp and converted to pixels with the display density each time the view is measured.
     */
    private int mMaxWidth = 710;

    public MaxWidthRelativeLayout(Context context) {
        super(context);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With density 2 the cap is 1420 pixels. Children have already been measured against the
        // parent's full width spec; only this view's own size is clamped.
        if (getMeasuredWidth() > mMaxWidth * getResources().getDisplayMetrics().density) {
            setMeasuredDimension((int) (mMaxWidth * getResources().getDisplayMetrics().density),
                    getMeasuredHeight());
        }
    }

}
