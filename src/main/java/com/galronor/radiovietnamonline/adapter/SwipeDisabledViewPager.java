/*
 * A ViewPager whose touch handlers both refuse every event, so only code changes the page.
 */
package com.galronor.radiovietnamonline.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that ignores swipes. Pages change only through setCurrentItem, from the bottom
 * navigation bar.
 */
public class SwipeDisabledViewPager extends ViewPager {

    public SwipeDisabledViewPager(Context context) {
        super(context);
    }

    public SwipeDisabledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here means the pager never starts a drag from touches that reach it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Never intercepting leaves every touch to the views inside the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
