/*
 * Horizontal slider whose thumb follows the finger across a range and springs back to the middle
 * on release. Its child views come from an inflated layout, and setLayoutParams sizes the track
 * and thumb from a concrete width and height. Every setValue clamps the value, repositions the
 * thumb and notifies the listener.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import unnamed.AppUtils;

public class lxPtzSlider1 extends FrameLayout {
    public static final String TAG = "lxPtzSlider1";
    public enum ValueDirection { Down, Up }

    public interface OnValueChangeListener {
        void onValueChange(lxPtzSlider1 slider1, ValueDirection direction);
    }

    public Context context = null;
    public View rootView = null;
    public FrameLayout bgFrame = null;
    public FrameLayout thumbFrame = null;

    public OnValueChangeListener listener = null;
    public float trackLength = 0;
    public float thumbWidth = 40;
    public float thumbHeight = 40;
    public float maxValue = 1.0f;
    public float minValue = 0.0f;
    public float currentValue = 0.5f;
    public boolean enabled = true;
    public float startX = 0;
    public float startY = 0;

    public lxPtzSlider1(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxPtzSlider1(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxPtzSlider1(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;

        rootView    = LayoutInflater.from(this.context).inflate(R.layout.lx_ptzslder, this, true);
        bgFrame     = rootView.findViewById(R.id.lxPtzSliderBgView);
        thumbFrame  = rootView.findViewById(R.id.lxPtzSliderThView);
    }

    public boolean isSliderEnabled(){
        return enabled;
    }

    /**
     * Argument order does not matter: (10, -10) gives min -10, max 10 and mid 0. The current value
     * is then clamped into the new range.
     */
    public void setRange(float minOrMax, float maxOrMin){
        this.maxValue = Math.max(minOrMax, maxOrMin);
        this.minValue = Math.min(minOrMax, maxOrMin);
        setValue(currentValue);
    }

    public float getMidValue(){
        return (maxValue - minValue) / 2 + minValue;
    }

    /**
     * Fraction of the range covered, 0 at min and 1 at max; max and min must differ.
     */
    public float getPercent(){
        return (currentValue - minValue) / (maxValue - minValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!enabled) return false;

        // Finger x relative to the track, shifted by half a thumb so the thumb centres under the
        // finger.
        float pos = event.getX() - bgFrame.getLeft() - thumbWidth/2;
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                // With a track of 400 and a thumb of 32, the usable run is 368; x 200 over a track
                // at left 0 gives 184 / 368 = 0.5. setValue clamps positions outside the track.
                float percent = pos / (trackLength - thumbWidth);
                setValue(percent * (maxValue - minValue) + minValue);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Releasing returns the thumb to the middle of the range, which also notifies the
                // listener.
                setValue(getMidValue());
                break;
        }
        return true;
    }

    public void setEnable(boolean flag){
        enabled = flag;
        setAlpha(flag?1:0.3f);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!(params.width < 0 || params.height < 0)) {
            float width = params.width;
            float height = params.height;
            trackLength = width;
            // The thumb width is 32/80 of the height: a height of 80 gives a thumb 32 wide and 80
            // tall.
            thumbWidth = 32 * height / 80;
            thumbHeight = height;

            AppUtils.setViewFrame(0, 0, width, height, bgFrame);
            setValue(currentValue);
        }
    }

    public void setValue(float value){
        if (value <= minValue) value = minValue;
        else if (value >= maxValue) value = maxValue;

        currentValue = value;
        float pos = (trackLength - thumbWidth) * getPercent();
        AppUtils.setViewFrame(pos, 0, thumbWidth, thumbHeight, thumbFrame);
        // The listener is called on every call, even when the value is unchanged, and always with
        // Down.
        if (listener != null) listener.onValueChange(lxPtzSlider1.this, ValueDirection.Down);
    }
}
