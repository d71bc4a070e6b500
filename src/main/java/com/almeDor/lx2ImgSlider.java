/*
 * A slider whose whole geometry comes from setLayoutParams: there it places the two end images as
 * squares of the view height, the track between them and the thumb, and stores the width and
 * height that onTouchEvent and placeThumb then use. A touch maps the finger's x over the track to
 * a fraction, setValue clamps it and moves the thumb, and only then is the listener told. Until
 * layout params with a fixed size arrive, viewWidth and viewHeight stay 0 and every touch is
 * refused.
 */
package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Setting slider with an image at each end (e.g. dark / bright) and a thumb on a track between
 * them. value runs from minValue to maxValue with the finger position; changes are reported as
 * Down, Move and Up.
 */
public class lx2ImgSlider extends FrameLayout {
    public static final String TAG = "lx2ImgSlider";

    public enum Action { Down, Move, Up }

    public interface Listener {
        void onSliderChanged(lx2ImgSlider slider, Action action);
    }

    public Context context = null;
    public ImageView leftImg = null;
    public ImageView rightImg = null;
    public FrameLayout trackView = null;
    public FrameLayout thumbView = null;
    public Listener listener = null;

    public float minValue = 0;
    public float maxValue = 100;
    public float value = 0;
    public float viewWidth = 0;
    public float viewHeight = 0;

    public lx2ImgSlider(Context context) {
        super(context);
        initView(context);
    }

    public lx2ImgSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The children are added left image, right image, track, thumb, so the thumb draws over the
     * track; all of them get their frames only in setLayoutParams.
     */
    public final void initView(Context context) {
        this.context = context;
        leftImg = ViewFactory.addImageView(this.context, this, 0, true);
        rightImg = ViewFactory.addImageView(this.context, this, 0, true);
        trackView = ViewFactory.addFrame(this.context, this, 0);
        thumbView = ViewFactory.addFrame(this.context, this, 0);
    }

    public void setImages(int leftRes, int rightRes) {
        leftImg.setImageResource(leftRes);
        rightImg.setImageResource(rightRes);
    }

    /**
     * Clamps into minValue..maxValue, so 150 with the default 0..100 becomes 100; it never calls
     * the listener, so values set from code are not reported.
     */
    public void setValue(float value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        placeThumb();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The track is the width minus one square image at each end; for example a 600x60 view has
        // a 480 px track starting at x 60.
        float trackW = viewWidth - viewHeight * 2;
        // Refusing the gesture before layout or with an empty range keeps the division below from
        // dividing by zero.
        if (trackW <= 0 || maxValue <= minValue) return false;
        Action action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = Action.Down;
                break;
            case MotionEvent.ACTION_MOVE:
                action = Action.Move;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                action = Action.Up;
                break;
            // Other actions, such as a second finger, are consumed but change nothing.
            default:
                return true;
        }
        // Up also takes the finger's x, so the value sent with Up is the release position. Example
        // on 600x60 with 0..100: x 300 gives (300 - 60) / 480 = 0.5, value 50; a finger over an
        // end image clamps to 0 or 1.
        float frac = (event.getX() - viewHeight) / trackW;
        setValue(minValue + Math.max(0, Math.min(1, frac)) * (maxValue - minValue));
        if (listener != null) listener.onSliderChanged(this, action);
        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative, so only fixed sizes relayout; otherwise the
        // previous frame stays.
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        // Square images at both ends, the track between them.
        float trackH = viewHeight * 0.1f;
        AppUtils.setViewFrame(0, 0, viewHeight, viewHeight, leftImg);
        AppUtils.setViewFrame(viewWidth - viewHeight, 0, viewHeight, viewHeight, rightImg);
        AppUtils.setViewFrame(viewHeight, (viewHeight - trackH) / 2, viewWidth - viewHeight * 2, trackH, trackView);
        AppUtils.setRoundBackground(0xffb2b2b2, 0, 0, trackH / 2, trackView);
        AppUtils.setRoundBackground(0xffffffff, 1, 0xff3eb2db, viewHeight * 0.25f, thumbView);
        // The thumb is placed again because its position depends on the sizes just stored.
        placeThumb();
    }

    /**
     * Centres a thumb of half the view height on value's point along the track. Example: value 25
     * of 0..100 on 600x60 gives 60 + 480 * 0.25 - 15 = 165 for its left edge; with an empty range
     * it sits at the track start.
     */
    public final void placeThumb() {
        float thumb = viewHeight * 0.5f;
        float frac = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0;
        float x = viewHeight + (viewWidth - viewHeight * 2) * frac - thumb / 2;
        AppUtils.setViewFrame(x, (viewHeight - thumb) / 2, thumb, thumb, thumbView);
    }
}
