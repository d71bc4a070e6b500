/*
 * Draws a horizontal slider from stacked child views: a background bar, a fill bar growing from
 * the left and a round thumb. setValue is where the value is clamped and the fill and thumb are
 * repositioned, and touches, setRange and setLayoutParams all go through it. Geometry comes from
 * setLayoutParams, which redraws the stored value once the size arrives. Listeners hear press,
 * move and release events and read the value through getValue or getPercent.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;

public class lxSlider extends FrameLayout {
    public interface ValueListener {
        void onSliderEvent(lxSlider view, int event);
    }

    public static final String TAG = "lxSclSlider";

    public Context context = null;
    public View track = null;
    public FrameLayout fillBar = null, backgroundBar = null, thumb = null;

    public ValueListener listener = null;

    public float viewHeight = 0, viewWidth = 0;
    public float thumbWidth = 40, thumbHeight = 40;
    public float barHeight = 6;
    public float trackWidth = 0;
    public int thumbColor = 0xFF9B00FD;
    public int fillColor = 0xFF9B00FD;
    public int backgroundColor = 0xFFB9B9B9;
    /**
     * setRange orders its arguments, so minValue never exceeds maxValue. getPercent divides by
     * their difference.
     */
    public float maxValue = 1.0f;
    public float minValue = 0.0f;
    public float currentValue = 0.0f;
    public boolean enabled = true;

    public lxSlider(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        track = new FrameLayout(context);
        // Child order sets drawing order: the thumb, added last, draws over the fill, which draws
        // over the background bar.
        this.addView(track);
        backgroundBar = new FrameLayout(this.context);
        this.addView(backgroundBar);
        fillBar = new FrameLayout(this.context);
        this.addView(fillBar);
        thumb = new FrameLayout(this.context);
        this.addView(thumb);
        this.setSwQjBgColor(0);
    }

    public boolean isSliderEnabled() {
        return enabled;
    }

    /**
     * Arguments may come in either order, so setRange(10, 0) gives 0..10. The current value is
     * then clamped into the new range and redrawn.
     */
    public void setRange(float valueA, float valueB) {
        this.minValue = Math.min(valueA, valueB);
        this.maxValue = Math.max(valueA, valueB);
        this.setValue(currentValue);
    }

    public void setColors(int thumbColor, int fillColor, int backgroundColor) {
        this.fillColor = fillColor;
        this.backgroundColor = backgroundColor;
        this.thumbColor = thumbColor;
        this.refreshColors();
    }

    /**
     * Corner radii are half the bar and thumb heights, which gives the bars round ends and makes
     * the square thumb a circle. Rerun this whenever those heights change.
     */
    public final void refreshColors() {
        AppUtils.setRoundBackground(this.backgroundColor, 0, 0, this.barHeight/2, this.backgroundBar);
        AppUtils.setRoundBackground(this.fillColor, 0, 0, this.barHeight/2, this.fillBar);
        AppUtils.setRoundBackground(this.thumbColor, 0, 0, this.thumbHeight/2, this.thumb);
    }

    /**
     * For a range of 0..100 and a value of 25, this returns 0.25.
     */
    public float getPercent() {
        return (currentValue - minValue) / (maxValue - minValue);
    }

    public float getValue() {
        return currentValue;
    }

    // listener events: 1 = pressed, 2 = moved, 0 = released
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // A disabled slider returns false, so it takes no part in the rest of the gesture.
        if (!enabled) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag. A press alone does not move
                // the value.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (this.listener != null) {
                    this.listener.onSliderEvent(this, 1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Maps the finger to the thumb's centre. With trackWidth 300 and thumbWidth 60, x
                // 150 gives (150 - 30) / 240 = 0.5, the middle of the range, and setValue clamps
                // touches past either end.
                float percent = (x - this.thumbWidth / 2) / (this.trackWidth - this.thumbWidth);
                this.setValue((percent * (this.maxValue - this.minValue)) + this.minValue);
                if (this.listener != null) {
                    this.listener.onSliderEvent(this, 0);
                }
                // 恢复父视图滑动
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // 计算滑动百分比
                float percent2 = (x - this.thumbWidth / 2) / (this.trackWidth - this.thumbWidth);
                this.setValue((percent2 * (this.maxValue - this.minValue)) + this.minValue);
                if (this.listener != null) {
                    this.listener.onSliderEvent(this, 2);
                }
                break;
        }
        return true;
    }

    /**
     * A disabled slider stays visible at 30% opacity. onTouchEvent checks this flag rather than
     * isEnabled().
     */
    public void setEnable(boolean enable) {
        this.enabled = enable;
        this.setAlpha(this.enabled ? 1f : 0.3f);
        this.setClickable(this.enabled);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) {
            return;
        }
        viewWidth = params.width;
        viewHeight = params.height;
        // The track spans the full width. The bar is 4% of the height but at least 6 px, and the
        // thumb is a square 30% of the height, so a height of 100 gives a 6 px bar and a 30 px
        // thumb.
        trackWidth = viewWidth;
        barHeight = Math.max(viewHeight * 0.04f, 6);
        thumbHeight = thumbWidth = viewHeight * 0.3f;

        // Both bars first fill the track, and setValue then shortens fillBar to the current value.
        AppUtils.setViewFrame((viewWidth - trackWidth) / 2, (viewHeight - barHeight) / 2, trackWidth, barHeight, this.fillBar);
        AppUtils.setViewFrame((viewWidth - trackWidth) / 2, (viewHeight - barHeight) / 2, trackWidth, barHeight, this.backgroundBar);

        this.setValue(this.currentValue);
    }

    /**
     * setColors takes thumb, fill and background in that order. Mode 0 colors the thumb and fill
     * alike against a grey background, mode 1 greys all three, and any other mode swaps the fill
     * and background colors of mode 0.
     */
    public void setSwQjBgColor(int mode) {
        if (mode == 0) {
            this.setColors(0xFF9B00FD, 0xFF9B00FD, 0xFFB9B9B9);
        } else if (mode == 1) {
            this.setColors(0xFFB9B9B9, 0xFFB9B9B9, 0xFFB9B9B9);
        } else {
            this.setColors(0xFF9B00FD, 0xFFB9B9B9, 0xFF9B00FD);
        }
    }

    public void setValue(float value) {
        // Values outside the range snap to the nearer end, so 150 in 0..100 becomes 100.
        if (value <= this.minValue) {
            value = this.minValue;
        } else if (value >= this.maxValue) {
            value = this.maxValue;
        }
        this.currentValue = value;
        // The thumb travels trackWidth - thumbWidth so it stays inside the view. With trackWidth
        // 300, thumbWidth 30 and percent 0.5, the thumb spans 135..165 and the fill ends at its
        // centre, 150.
        float x = (trackWidth - thumbWidth) * getPercent();
        AppUtils.setViewFrame(0, (viewHeight - barHeight) / 2, x + thumbWidth / 2, barHeight, this.fillBar);
        AppUtils.setViewFrame(x, (viewHeight - thumbHeight) / 2, thumbWidth, thumbHeight, this.thumb);
        // Colors are reapplied here because the radii depend on heights that setLayoutParams may
        // have just changed.
        this.refreshColors();
    }
}
