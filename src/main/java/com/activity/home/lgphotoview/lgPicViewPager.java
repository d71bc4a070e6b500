package com.activity.home.lgphotoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Photo pager of ActPhoto (declared in act_photo). A pinch on a zoomable page can hand the pager
 * a pointer index it no longer tracks; that gesture is dropped instead of crashing the viewer.
 */
public class lgPicViewPager extends ViewPager {

    public lgPicViewPager(Context context) {
        super(context);
    }

    public lgPicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
