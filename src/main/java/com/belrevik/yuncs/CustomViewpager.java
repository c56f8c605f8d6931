/*
 * Keeps one view for each page position, filled through setObjectForPosition, and on each measure
 * pass sizes the pager to the view of the current item. Selecting a page calls requestLayout, so
 * the height follows the page now shown.
 */
package com.belrevik.yuncs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager that keeps each page's view by position and takes the height of the page shown.
 */
public class CustomViewpager extends ViewPager {
    /**
     * A later call for the same position replaces the stored view. A position never set leaves the
     * pager measuring as a plain ViewPager.
     */
    private HashMap<Integer, View> mobjs = new HashMap<>();

    public CustomViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Forces a new measure pass, so onMeasure looks up the view of the newly current
                // item.
                requestLayout();
            }
        });
    }

    public void setObjectForPosition(View view, int position) {
        mobjs.put(position, view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = mobjs.get(getCurrentItem());
        if (view != null) {
            // The page may grow up to the room the pager was given, or freely if it has no bound.
            int hspec = heightMeasureSpec;
            if (MeasureSpec.getMode(hspec) != MeasureSpec.UNSPECIFIED) {
                hspec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(hspec), MeasureSpec.AT_MOST);
            }
            view.measure(widthMeasureSpec, hspec);
            // Example: given EXACTLY 800, the page is measured AT_MOST 800; if it wants 300, the
            // pager is then measured EXACTLY 300.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
