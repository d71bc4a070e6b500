/*
 * Keeps the position as a 0..1 fraction in value and turns it into a scale only in getValue. The
 * thumb centre can move from half the height to the width minus half the height. Both the drag
 * arithmetic and the track and thumb placement use that same span, width minus height. On a press,
 * Down is reported before the drag's base value is read, so a listener can move the thumb first.
 */
package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Horizontal zoom slider. The position is set with setValue(0..1); getValue() gives the video
 * scale it stands for, 1.0 at the left end to 5.9 at the right. A drag moves the position by the
 * finger's travel (Down, Move ..., Up); a tap without travel reports Click instead of Up.
 */
public class lxSclSlider extends FrameLayout {
    public static final String TAG = "lxSclSlider";
    public static final float MIN_SCALE = 1.0f;
    /**
     * Added to MIN_SCALE, this gives the 5.9 top at the right end.
     */
    public static final float SCALE_RANGE = 4.9f;

    public enum Action { Click, Down, Move, Up }

    public interface SliderListener {
        void onSliderAction(lxSclSlider slider, Action action);
    }

    public Context context = null;
    public FrameLayout trackView = null;
    public FrameLayout thumbView = null;
    public SliderListener mListener = null;

    /**
     * Fraction 0..1 along the track, clamped by setValue.
     */
    public float value = 0;
    public float downX = 0;
    public float downValue = 0;
    public boolean moved = false;
    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxSclSlider(Context context) {
        super(context);
        initView(context);
    }

    public lxSclSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        trackView = ViewFactory.addFrame(this.context, this, 0);
        thumbView = ViewFactory.addFrame(this.context, this, 0);
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(1, value));
        placeThumb();
    }

    public float getValue() {
        return MIN_SCALE + value * SCALE_RANGE;
    }

    /**
     * Scale as shown to the user, in percent (1.0 shows as 100).
     */
    public float toDisplayValue(float scale) {
        // E.g. 5.9 gives 590.
        return scale * 100;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Distance the thumb centre can move. It is zero or less before layout or when the view is
        // no wider than tall, and then all touches are refused.
        float travel = viewWidth - viewHeight;
        if (travel <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                moved = false;
                if (mListener != null) mListener.onSliderAction(this, Action.Down);
                // The listener may have moved the thumb to the current scale; the drag starts there.
                downValue = value;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // The finger must move more than 20% of the height before the slider follows, e.g.
                // 20 px on a 100 px tall view. Until then no Move is reported, and release reports
                // Click.
                if (Math.abs(dx) > viewHeight * 0.2f) moved = true;
                if (!moved) break;
                // The move is relative to the press, e.g. travel 400, downValue 0.5 and dx 100
                // give 0.75, which is scale 1 + 0.75 × 4.9 = 4.675.
                setValue(downValue + dx / travel);
                if (mListener != null) mListener.onSliderAction(this, Action.Move);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is reported like a lift, as Up or Click.
                if (mListener != null) mListener.onSliderAction(this, moved ? Action.Up : Action.Click);
                break;
        }
        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        float trackH = viewHeight * 0.15f;
        // The track starts at half the height and is width minus height long, so its ends line up
        // with the thumb centre's end positions.
        AppUtils.setViewFrame(viewHeight / 2, (viewHeight - trackH) / 2, viewWidth - viewHeight, trackH, trackView);
        AppUtils.setRoundBackground(0x80ffffff, 0, 0, trackH / 2, trackView);
        AppUtils.setRoundBackground(0xffffffff, 1, 0xff3eb2db, viewHeight * 0.35f, thumbView);
        placeThumb();
    }

    public final void placeThumb() {
        float thumb = viewHeight * 0.7f;
        // E.g. width 500 and height 100 give a 70 px thumb at x = 15 for value 0 and x = 415 for
        // value 1.
        float x = viewHeight / 2 + (viewWidth - viewHeight) * value - thumb / 2;
        AppUtils.setViewFrame(x, (viewHeight - thumb) / 2, thumb, thumb, thumbView);
    }
}
